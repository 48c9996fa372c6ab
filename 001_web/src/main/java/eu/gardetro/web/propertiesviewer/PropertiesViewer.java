/*
 * Fills a two-column, nine-row property table for a selected model XML node. setView gathers the
 * name and description first. For nodes with more than one attribute it then chooses a helper by
 * element name, and that helper adds type-specific rows to a shared map. Finally the map is
 * written row by row and the remaining rows are blanked. Reference attributes are passed with the
 * document root to DocumentManager.resolveIds.
 */
package eu.gardetro.web.propertiesviewer;

import eu.gardetro.web.DocumentManager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertiesViewer extends JTable
{

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMN_NAMES =
	{"Property", "Value"}; 

	public PropertiesViewer()
	{
		// Nine rows is the fixed capacity: the largest row set, for conditions, has exactly nine
		// entries (Name, Description and seven condition rows).
		super(new String[9][2], COLUMN_NAMES);
	}
	

	public void setView(Node node, Node root)
	{
		NamedNodeMap attributes = node.getAttributes();
		// Keys are the display labels; a HashMap gives no row order, so rows may appear in any
		// order.
		HashMap<String,String> hash = new HashMap<>();
		
		Node n = attributes.getNamedItem("name");
		if(n != null)
			hash.put("Name", n.getNodeValue());	
		
		n = attributes.getNamedItem("description");
		if(n != null)
			hash.put("Description", n.getNodeValue());	
		else
			hash.put("Description", "");
		
		// Nodes with at most one attribute skip all type-specific rows.
		if(attributes.getLength() > 1)
		{
			String name = node.getNodeName();
			
			if(name.equals("actors"))
			{
				getActorProperties(node, hash, root);
			}
			else if(name.equals("objects"))
			{
				getObjectProperties(node, hash, root);
			}
			else if(name.equals("subtypes"))
			{
				// Nested subtypes are walked up to their first non-subtypes ancestor, so
				// actors/subtypes/subtypes resolves to actors and the subtype gets actor rows. The
				// node itself is still passed, so its Supertype is its direct parent.
				Node p = node.getParentNode();
				
				while(p.getNodeName().equals("subtypes"))
				{
					p = p.getParentNode();
				}

				name = p.getNodeName();
				
				if(name.equals("actors"))
				{
					getActorProperties(node, hash, root);
				}
				else if(name.equals("objects"))
				{
					getObjectProperties(node, hash, root);
				}
		
			}
			else if(name.equals("actions"))
			{
				getActionProperties(node, hash, root);
			}
			else if(name.equals("conditions"))
			{
				getConditionProperties(node, hash, root);
			}
			else if(name.equals("variables"))
			{
				getVariableProperties(node, hash, root);
			}	
			else if(name.equals("instances"))
			{
				getInstanceProperties(node, hash);
			}	
			else if(name.equals("attributes"))
			{
				getAttributeProperties(node, hash, root);
			}	
			else if(name.equals("relations"))
			{
				getRelationProperties(node, hash, root);
			}	
			else if(name.equals("annotations"))
			{
				// Annotations are told apart by a substring of their xmi:type; any other type adds
				// no extra rows.
				name = attributes.getNamedItem("xmi:type").getNodeValue();
				if(name.contains("TxtAnnotation"))
				{
					getTextAnnotationProperties(node, hash);
				}
				else if(name.contains("ExpertAnnotation"))
				{
					getExpertAnnotationProperties(node, hash);
				}
			}
			
		}
		
		TableModel model = getModel();
		int i = 0;
		
		// Each entry fills one row in map order; the loop below blanks rows left over from a
		// previous, larger view.
		for (Map.Entry<String, String> entry : hash.entrySet())
		{
			model.setValueAt(entry.getKey(), i, 0);
			model.setValueAt(entry.getValue(), i, 1);
			i++;
		}
		
		for(;i<9;i++)
		{
			model.setValueAt("", i, 0);
			model.setValueAt("", i, 1);
		}
		
		setModel(model);

	}

	/**
	 * Adds the resolved Actions, a comma-joined list of the names of direct subtypes children, and
	 * the Supertype. Supertype is the parent's name only when the node is itself a subtypes
	 * element, and is empty otherwise.
	 */
	private void getActorProperties(Node node, HashMap<String, String> hash, Node root)
	{
	
		NamedNodeMap attributes = node.getAttributes();
		
		hash.put("Actions", DocumentManager.resolveIds(attributes.getNamedItem("actions"), root));

		String s = "";
		NodeList children = node.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			// Only direct children count: two subtypes children named A and B give "A, B", and
			// deeper subtypes are not listed.
			if (child.getNodeName().equals("subtypes"))
			{
				if (!s.isEmpty())
					s += ", ";
				s += child.getAttributes().getNamedItem("name").getNodeValue();
			}
		}
		
		hash.put("Subtypes", s);
		
		s = "";
		
		if (node.getNodeName().equals("subtypes"))
			s = node.getParentNode().getAttributes().getNamedItem("name").getNodeValue();
		
		hash.put("Supertype", s);
		
	}
	
	/**
	 * Same as for actors, but with the resolved knownBy references in place of actions.
	 */
	private void getObjectProperties(Node node, HashMap<String, String> hash, Node root)
	{
		NamedNodeMap attributes = node.getAttributes();
		
		hash.put("Known By", DocumentManager.resolveIds(attributes.getNamedItem("knownBy"), root));

		String s = "";
		NodeList children = node.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			if (child.getNodeName().equals("subtypes"))
			{
				if (!s.isEmpty())
					s += ", ";
				s += child.getAttributes().getNamedItem("name").getNodeValue();
			}
		}
		
		hash.put("Subtypes", s);
		
		s = "";
		
		if (node.getNodeName().equals("subtypes"))
			s = node.getParentNode().getAttributes().getNamedItem("name").getNodeValue();
		
		hash.put("Supertype", s);
		
	}

	/**
	 * Adds the actors, preconditions and postconditions references, each resolved against the
	 * root.
	 */
	private void getActionProperties(Node node, HashMap<String, String> hash, Node root)
	{
		NamedNodeMap attributes = node.getAttributes();

		hash.put("Actors", DocumentManager.resolveIds(attributes.getNamedItem("actors"), root));
		
		hash.put("Preconditions", DocumentManager.resolveIds(attributes.getNamedItem("preconditions"), root));
		
		hash.put("Postconditions", DocumentManager.resolveIds(attributes.getNamedItem("postconditions"), root));
		
	}

	private void getConditionProperties(Node node, HashMap<String, String> hash, Node root)
	{
		NamedNodeMap attributes = node.getAttributes();

		// A missing isSet attribute is shown as true.
		Node n = attributes.getNamedItem("isSet");
		if(n != null)
			hash.put("Is Set", n.getNodeValue());	
		else
			hash.put("Is Set", "true");
		
		// Together with Name, Description and Is Set, these six resolved references make up the
		// nine rows that fill the table.
		hash.put("Preconditions Of Actions", DocumentManager.resolveIds(attributes.getNamedItem("preconditionOfActions"), root));
		
		hash.put("Postconditions Of Actions", DocumentManager.resolveIds(attributes.getNamedItem("postconditionOfActions"), root));
		
		hash.put("Relation or Attribute", DocumentManager.resolveIds(attributes.getNamedItem("relationOrAttribute"), root));
		
		hash.put("Source", DocumentManager.resolveIds(attributes.getNamedItem("source"), root));
		
		hash.put("Target", DocumentManager.resolveIds(attributes.getNamedItem("target"), root));
		
		hash.put("Target Value", DocumentManager.resolveIds(attributes.getNamedItem("targetValue"), root));
		
	}

	private void getAttributeProperties(Node node, HashMap<String, String> hash, Node root)
	{
		NamedNodeMap attributes = node.getAttributes();

		// An absent targetValueType shows as Boolean, and an absent defaultValue as an empty
		// string.
		Node n = attributes.getNamedItem("targetValueType");
		if(n != null)
			hash.put("Target Value Type", n.getNodeValue());	
		else
			hash.put("Target Value Type", "Boolean");
		
		n = attributes.getNamedItem("defaultValue");
		if(n != null)
			hash.put("Default Value", n.getNodeValue());	
		else
			hash.put("Default Value", "");
		

		// The enum attribute is treated as references and resolved like the others.
		hash.put("Enum", DocumentManager.resolveIds(attributes.getNamedItem("enum"), root));

	}

	/**
	 * Adds the knownBy, opposite and target references, each resolved against the root.
	 */
	private void getRelationProperties(Node node, HashMap<String, String> hash, Node root)
	{
		NamedNodeMap attributes = node.getAttributes();

		hash.put("Known By", DocumentManager.resolveIds(attributes.getNamedItem("knownBy"), root));
		
		hash.put("Opposite", DocumentManager.resolveIds(attributes.getNamedItem("opposite"), root));
		
		hash.put("Target", DocumentManager.resolveIds(attributes.getNamedItem("target"), root));
	}

	private void getVariableProperties(Node node, HashMap<String, String> hash, Node root)
	{
		NamedNodeMap attributes = node.getAttributes();

		// Variables add only their resolved concepts.
		hash.put("Concepts", DocumentManager.resolveIds(attributes.getNamedItem("concepts"), root));
	}
	
	private void getExpertAnnotationProperties(Node node, HashMap<String, String> hash)
	{
		NamedNodeMap attributes = node.getAttributes();

		Node n = attributes.getNamedItem("expert");
		if(n != null)
			hash.put("Expert", n.getNodeValue());	
		
		n = attributes.getNamedItem("phrase");
		if(n != null)
			hash.put("Phrase", n.getNodeValue());	
		

		// Annotates is the name of the annotated parent element; the Expert and Phrase rows appear
		// only when their attributes are set.
		hash.put("Annotates", node.getParentNode().getAttributes().getNamedItem("name").getNodeValue());		

	}
	
	private void getInstanceProperties(Node node, HashMap<String, String> hash)
	{
		NamedNodeMap attributes = node.getAttributes();

		// A missing numberOfInstances is shown as 1.
		Node n = attributes.getNamedItem("numberOfInstances");
		if(n != null)
			hash.put("Number Of Instances", n.getNodeValue());	
		else
			hash.put("Number Of Instances", "1");

	}
	
	private void getTextAnnotationProperties(Node node, HashMap<String, String> hash)
	{
		NamedNodeMap attributes = node.getAttributes();

		// Start, Length, Phrase and URI appear only when their attributes exist.
		Node n = attributes.getNamedItem("start");
		if(n != null)
			hash.put("Start", n.getNodeValue());	
	
		n = attributes.getNamedItem("length");
		if(n != null)
			hash.put("Length", n.getNodeValue());	
		
		n = attributes.getNamedItem("phrase");
		if(n != null)
			hash.put("Phrase", n.getNodeValue());	
		
		n = attributes.getNamedItem("uri");
		if(n != null)
			hash.put("URI", n.getNodeValue());	
		
		// As for expert annotations, the parent's name is shown as the annotated element.
		hash.put("Annotates", node.getParentNode().getAttributes().getNamedItem("name").getNodeValue());
	}
	
	
}
