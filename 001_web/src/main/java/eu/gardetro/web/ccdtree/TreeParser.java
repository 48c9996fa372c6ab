/*
 * Loads a document through the web interface's document manager and rebuilds it into a fixed
 * layout. The new root, named CCD, carries the source root's name attribute and holds six folders:
 * actors, objects, actions, conditions, enums and variables, in that order. Each top-level source
 * element is deep-copied into the folder whose element name matches its own, ignoring case.
 */
package eu.gardetro.web.ccdtree;

import eu.gardetro.web.WebInterface;

import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class used for the tree parsing. Uses the XML format.
 */
public class TreeParser {
	
	public static Document parse(URI uri, WebInterface wi) {
		return sortNodes(wi.documentManager.openDocument(uri));
	}
	
	private static Document sortNodes(Document source) {
		Document result = createBaseDocument(
				source.getFirstChild().getAttributes().getNamedItem("name").getNodeValue());
		
		NodeList nodeList = result.getFirstChild().getChildNodes();
		
		for(int i = 0; i < nodeList.getLength(); i++) {
			// Each folder rescans all top-level source children. Elements whose names match no
			// folder are not copied, and entries within a folder keep their source order.
			addNodes(source.getFirstChild().getChildNodes(), nodeList.item(i), result);
		}
		
		return result;
	}
	
	private static Document createBaseDocument(String rootName) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
		
		doc.appendChild(createFolder(doc, "CCD", rootName));
		
		Node root = doc.getFirstChild();
		
		root.appendChild(createFolder(doc, "actors", "Actors"));
		root.appendChild(createFolder(doc, "objects", "Objects"));
		root.appendChild(createFolder(doc, "actions", "Actions"));
		root.appendChild(createFolder(doc, "conditions", "Conditions"));
		root.appendChild(createFolder(doc, "enums", "Enums"));
		root.appendChild(createFolder(doc, "variables", "Variables"));
		
		return doc;
	}
	
	private static Node createFolder(Document doc, String type, String name) {
		Element element = doc.createElement(type);
		
		element.setAttribute("name", name);
		
		return element;
	}
	
	private static void addNodes(NodeList source, Node folder, Document doc) {
		String folderName = folder.getNodeName();
		
		for(int i = 0; i < source.getLength(); i++) {
			if(source.item(i).getNodeName().equalsIgnoreCase(folderName)) {
				// importNode with deep set to true copies the whole subtree into the result
				// document, leaving the source node in place.
				folder.appendChild(doc.importNode(source.item(i), true));
			}
		}
	}
}
