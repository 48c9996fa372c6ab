/*
 * Reads an index.xml document under a base path, shows it as a FileTree and turns its file entries
 * into URIs. initialize must run before getTree, getTreeName or getFilesOfType, because the tree
 * is built there and is null until then. A double click on a node that has a path attribute asks
 * the web interface to open the base path plus that path, with a type taken from the path's
 * extension.
 */
package eu.gardetro.web.filebrowser;

import eu.gardetro.web.WebInterface;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileBrowser {
	
	private final WebInterface		webInterface;
	
	private final String			path;
	
	private FileTree				tree	= null;
	
	public FileBrowser(WebInterface webInterface, String basePath) {
		this.webInterface = webInterface;
		this.path = basePath;
	}
	
	public void initialize() {
		// The null check means repeated calls build the tree and attach the listener only once.
		if(tree == null) {
			tree = new FileTree(webInterface.documentManager.openDocument(URI.create(path + "index.xml")));
			tree.addMouseListener(new TreeMouseListener());
		}
	}
	
	public FileTree getTree() {
		return tree;
	}
	
	public String getTreeName() {
		return tree.getTreeName();
	}
	
	/**
	 * The only caller passes a lowercased path, so matching is effectively case-insensitive; a
	 * name with none of these endings yields UNKNOWN.
	 */
	private FileType getFileType(String fileName) {
		if(fileName.endsWith(".ccd")) {
			return FileType.TREE;
		} else if(fileName.endsWith(".ccd_actions")) {
			return FileType.ACTIONS;
		} else if(fileName.endsWith(".ccd_diagram")) {
			return FileType.DIAGRAM;
		} else if(fileName.endsWith(".ccd_instances")) {
			return FileType.INSTANCES;
		} else if(fileName.endsWith(".pdf")) {
			return FileType.PDF;
		} else if(fileName.endsWith(".txt")) {
			return FileType.TXT;
		}
		return FileType.UNKNOWN;
	}
	
	public static URI makeValidURI(String text) {
		// Only spaces are escaped: 'My Docs/a.txt' becomes 'My%20Docs/a.txt'. Other characters
		// that are illegal in a URI still make URI.create throw IllegalArgumentException.
		return URI.create(text.replace(" ", "%20"));
	}
	
	public List<URI> getFilesOfType(FileType type) {
		// The first component of row 0's path is the model root, even though the root is not
		// displayed.
		Node root = (Node) tree.getPathForRow(0).getPathComponent(0);
		List<URI> uris = new ArrayList<URI>();
		String suffix;
		switch(type) {
		case ACTIONS:
			suffix = ".ccd_actions";
			break;
		case DIAGRAM:
			suffix = ".ccd_diagram";
			break;
		case INSTANCES:
			suffix = ".ccd_instances";
			break;
		case TREE:
			suffix = ".ccd";
			break;
		case PDF:
			suffix = ".pdf";
			break;
		case TXT:
			suffix = ".txt";
			break;
		// UNKNOWN, COMMENT and EDITCOMMENT have no suffix here, so the caller gets null rather
		// than an empty list.
		default:
			return null;
		}
		searchFileType(root.getChildNodes(), uris, suffix);
		
		return uris;
	}
	
	private void searchFileType(NodeList nodeList, List<URI> uris, String suffix) {
		for(int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			// Only elements named file, in any case, are matched. Every node is descended into, so
			// files nested in folders are found too.
			if(node.getNodeName().equalsIgnoreCase("file")) {
				NamedNodeMap map = node.getAttributes();
				
				if(map.getNamedItem("name").getNodeValue().toLowerCase().endsWith(suffix)) {
					URI uri = makeValidURI(path + map.getNamedItem("path").getNodeValue());
					
					// Two entries with the same path yield a single URI.
					if(!uris.contains(uri)) {
						uris.add(uri);
					}
				}
			}
			if(node.hasChildNodes()) {
				searchFileType(node.getChildNodes(), uris, suffix);
			}
		}
	}
	
	private class TreeMouseListener extends MouseAdapter {
		
		@Override
		public void mouseClicked(MouseEvent event) {
			if(event.getClickCount() == 2) {
				
				TreePath treePath = tree.getPathForLocation(event.getX(), event.getY());
				if(treePath == null) {
					return;
				}
				
				Node last = ((Node) treePath.getLastPathComponent());
				// Text and comment nodes have no attributes and open nothing.
				Node pathNode = last.getAttributes() == null ? null : last.getAttributes().getNamedItem("path");
				
				if(pathNode == null) {
					return;
				}
				String suffixPath = pathNode.getNodeValue();
				// The type comes from the lowercased path, and the name attribute is passed as the
				// third argument.
				webInterface.openFile(makeValidURI(path + suffixPath), getFileType(suffixPath.toLowerCase()), last.getAttributes().getNamedItem("name").getNodeValue());
			}
		}
	}
	
	// ===================================================================================================
	// File types
	// ===================================================================================================
	
	public enum FileType {
		/**
		 * match maps actions, diagram, instances, tree, pdf, txt, comment and editcomment to these
		 * constants, ignoring case; any other word becomes UNKNOWN.
		 */
		UNKNOWN,
		ACTIONS,
		DIAGRAM,
		INSTANCES,
		TREE,
		PDF,
		TXT,
		COMMENT,
		EDITCOMMENT;
		
		public static FileType match(String name) {
			if(name.equalsIgnoreCase("actions")) {
				return ACTIONS;
			} else if(name.equalsIgnoreCase("diagram")) {
				return DIAGRAM;
			} else if(name.equalsIgnoreCase("instances")) {
				return INSTANCES;
			} else if(name.equalsIgnoreCase("tree")) {
				return TREE;
			} else if(name.equalsIgnoreCase("pdf")) {
				return PDF;
			} else if(name.equalsIgnoreCase("txt")) {
				return TXT;
			} else if(name.equalsIgnoreCase("comment")) {
				return COMMENT;
			} else if(name.equalsIgnoreCase("editcomment")) {
				return EDITCOMMENT;
			} else {
				return UNKNOWN;
			}
		}
	}
}
