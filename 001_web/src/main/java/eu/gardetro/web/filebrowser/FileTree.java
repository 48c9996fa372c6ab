/*
 * Shows a DOM document in a JTree by wrapping its nodes in a TreeModel directly, without copying
 * them into tree nodes. The document's first child is the hidden root, and its name attribute
 * becomes the tree name. Each node is labelled from its own name attribute and given an icon
 * chosen by file extension.
 */
package eu.gardetro.web.filebrowser;

import eu.gardetro.web.Icons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileTree extends JTree {
	private static final long	serialVersionUID	= 1L;
	
	private String				name;
	
	public FileTree(final Document doc) {
		
		// Read once at construction, so later changes to the document's name do not update it.
		name = doc.getFirstChild().getAttributes().getNamedItem("name").getNodeValue();
		
		setModel(new TreeModel() {
			
			@Override
			public Object getRoot() {
				return doc.getFirstChild();
			}
			
			@Override
			public Object getChild(Object parent, int index) {
				// Every DOM child counts, including any text or comment nodes, so these indices
				// match getChildNodes positions.
				return ((Node) parent).getChildNodes().item(index);
			}
			
			@Override
			public int getChildCount(Object parent) {
				return ((Node) parent).getChildNodes().getLength();
			}
			
			@Override
			public boolean isLeaf(Object node) {
				// A node is a leaf only when it has no DOM children at all; an element that has
				// only attributes still counts as a leaf.
				if(((Node) node).getChildNodes().getLength() == 0) {
					return true;
				}
				return false;
			}
			
			@Override
			public void valueForPathChanged(TreePath path, Object newValue) {
				System.out.println("valueForPathChanged");
			}
			
			@Override
			public int getIndexOfChild(Object parent, Object child) {
				NodeList nodeList = ((Node) parent).getChildNodes();
				Node c = (Node) child;
				
				for(int i = 0; i < nodeList.getLength(); i++) {
					// isSameNode compares identity, so an equal but distinct node is not found and
					// the exception is thrown.
					if(nodeList.item(i).isSameNode(c)) {
						return i;
					}
				}
				
				throw new IndexOutOfBoundsException("Could not get index of child " + child + ".");
			}
			
			// Listeners are not stored, so the view is never notified of document changes after it
			// is built.
			@Override
			public void addTreeModelListener(TreeModelListener l) {
			};
			
			@Override
			public void removeTreeModelListener(TreeModelListener l) {
			}
		});
		
		setCellRenderer(new FileTreeCellRenderer());
		setRootVisible(false);
	}
	
	public String getTreeName() {
		return name;
	}
	
	private class FileTreeCellRenderer extends DefaultTreeCellRenderer {
		
		private static final long	serialVersionUID	= 5909858606901840167L;
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The superclass call sets the default text and icon first; nodes without attributes
			// or without a name attribute keep those.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			
			Node elem = (Node) value;
			
			NamedNodeMap map = elem.getAttributes();
			if(map != null) {
				Node nameNode = elem.getAttributes().getNamedItem("name");
				if(nameNode != null) {
					setText(nameNode.getNodeValue());
					Icon icon = FileTree.getIcon(nameNode.getNodeValue().toLowerCase());
					if(icon != null) {
						// A null icon leaves the superclass's default leaf or folder icon in
						// place.
						setIcon(icon);
					}
				}
			}
			return this;
		}
	}
	
	/**
	 * Expects a lowercased name. The .ccd_ endings cannot clash with .ccd, since a.ccd_actions
	 * does not end with .ccd.
	 */
	private static Icon getIcon(String fileName) {
		if(fileName.endsWith(".ccd_actions")) {
			return Icons.getIcon("actions");
		} else if(fileName.endsWith(".ccd_diagram")) {
			return Icons.getIcon("diagram");
		} else if(fileName.endsWith(".ccd_instances")) {
			return Icons.getIcon("instances");
		} else if(fileName.endsWith(".ccd")) {
			return Icons.getIcon("gardetro");
		} else if(fileName.endsWith(".pdf")) {
			return Icons.getIcon("pdf");
		} else if(fileName.endsWith(".txt")) {
			return Icons.getIcon("txt");
		}
		return null;
	}
}
