package eu.gardetro.web;

import eu.gardetro.web.ccdtree.Comment;
import eu.gardetro.web.filebrowser.FileBrowser;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Opens the files of the CCD project at the program's path and keeps what the program adds to
 * them: the comments, stored in "comments.xml" beside "index.xml", and the places of moved diagram
 * shapes.
 */
public class DocumentManager {
	
	/**
	 * Element names of the model types that getTypePrefix names.
	 */
	private static final List<String> TYPES = Arrays.asList("actors", "objects", "actions", "conditions",
			"enums", "literals", "variables", "instances", "attributes");
	
	private final WebInterface webInterface;
	
	private final Map<File, Document> documents = new HashMap<File, Document>();
	
	/**
	 * Comments by the id of the element or comment they comment on, in the order they were added.
	 */
	private final Map<String, List<Comment>> comments = new LinkedHashMap<String, List<Comment>>();
	
	private final Map<String, Point> points = new HashMap<String, Point>();
	
	public DocumentManager(WebInterface wi) {
		webInterface = wi;
	}
	
	/**
	 * Returns the exception that kept path + name from opening, or null once it is loaded.
	 */
	public Exception loadDocument(String path, String name) {
		try {
			document(URI.create(path + name));
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	
	public Document openDocument(URI uri) {
		try {
			return document(uri);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot open " + uri, e);
		}
	}
	
	/**
	 * Each file is parsed once, and later calls share its Document.
	 */
	private synchronized Document document(URI uri) throws Exception {
		File file = toFile(uri).getAbsoluteFile().toPath().normalize().toFile();
		Document document = documents.get(file);
		if (document == null) {
			document = parse(file);
			documents.put(file, document);
		}
		return document;
	}
	
	/**
	 * Whitespace-only text nodes are dropped, so every child left is content.
	 */
	private static Document parse(File file) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		dropWhitespace(document);
		return document;
	}
	
	private static void dropWhitespace(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				dropWhitespace(child);
			}
		}
	}
	
	/**
	 * A URI without a scheme is a path relative to the working directory, e.g. "sample/index.xml";
	 * otherwise it is a "file:" URI.
	 */
	public static File toFile(URI uri) {
		return uri.getScheme() == null ? new File(uri.getPath()) : new File(uri);
	}
	
	public String openText(URI uri) {
		try {
			return new String(Files.readAllBytes(toFile(uri).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * file is relative to the project folder, e.g. the "model.ccd" of an href "model.ccd#_a1".
	 */
	public Node getRootByRelativePath(String file) {
		return openDocument(FileBrowser.makeValidURI(webInterface.path + file)).getFirstChild();
	}
	
	/**
	 * Depth-first search from root, root included, for the element whose "xmi:id" is id.
	 */
	public static Node findNodeById(Node root, String id) {
		NamedNodeMap map = root.getAttributes();
		Node idNode = map == null ? null : map.getNamedItem("xmi:id");
		if (idNode != null && idNode.getNodeValue().equals(id)) {
			return root;
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node found = findNodeById(children.item(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	/**
	 * A model element's type, e.g. "Actor: " for an "actors" element. Elements without an
	 * "xmi:id", such as the root and the folders that TreeParser makes, give "".
	 */
	public static String getTypePrefix(Node node) {
		String name = node.getNodeName();
		if (node.getAttributes().getNamedItem("xmi:id") == null || !TYPES.contains(name)) {
			return "";
		}
		return Character.toUpperCase(name.charAt(0)) + name.substring(1, name.length() - 1) + ": ";
	}
	
	/**
	 * The attribute holds xmi:ids separated by spaces; gives the names of those elements joined by
	 * ", ". An id with no named element under root stays as it is.
	 */
	public static String resolveIds(Node attribute, Node root) {
		if (attribute == null) {
			return "";
		}
		StringBuilder names = new StringBuilder();
		for (String id : attribute.getNodeValue().trim().split("\\s+")) {
			if (id.isEmpty()) {
				continue;
			}
			Node node = findNodeById(root, id);
			Node name = node == null ? null : node.getAttributes().getNamedItem("name");
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(name == null ? id : name.getNodeValue());
		}
		return names.toString();
	}
	
	// ===================================================================================================
	// Comments
	// ===================================================================================================
	
	private File getCommentsFile() {
		return toFile(URI.create(webInterface.path + "comments.xml"));
	}
	
	/**
	 * No comments file means no comments yet. A comment is editable when its author is the user.
	 */
	public void loadComments() {
		File file = getCommentsFile();
		if (!file.isFile()) {
			return;
		}
		try {
			NodeList list = parse(file).getElementsByTagName("comment");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				String author = e.getAttribute("author");
				addComment(e.getAttribute("parent"), new Comment(e.getAttribute("parent"), e.getAttribute("id"),
						author, e.getAttribute("head"), e.getTextContent(), author.equals(webInterface.user)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<Comment> getComments(String id) {
		List<Comment> list = comments.get(id);
		return list == null ? Collections.<Comment>emptyList() : list;
	}
	
	/**
	 * Returns the user's own comment on the element or comment with this id, or null.
	 */
	public Comment getEditableComment(String id) {
		for (Comment c : getComments(id)) {
			if (c.isEditable()) {
				return c;
			}
		}
		return null;
	}
	
	public void addComment(String parentId, Comment comment) {
		List<Comment> list = comments.get(parentId);
		if (list == null) {
			list = new ArrayList<Comment>();
			comments.put(parentId, list);
		}
		list.add(comment);
	}
	
	public void removeComment(Comment comment) {
		getComments(comment.getParentId()).remove(comment);
	}
	
	/**
	 * Saves every comment to the comments file, so the next start shows them.
	 */
	public void writeComments() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("comments");
			document.appendChild(root);
			for (List<Comment> list : comments.values()) {
				for (Comment c : list) {
					Element e = document.createElement("comment");
					e.setAttribute("parent", c.getParentId());
					e.setAttribute("id", c.id);
					e.setAttribute("author", c.author);
					e.setAttribute("head", c.getHead());
					e.setTextContent(c.getBody());
					root.appendChild(e);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(getCommentsFile()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ===================================================================================================
	// Moved diagram shapes
	// ===================================================================================================
	
	/**
	 * Where the diagram shape with this id was moved to while the program runs, or null.
	 */
	public Point getPoint(String id) {
		return points.get(id);
	}
	
	public void putPoint(String id, int x, int y) {
		points.put(id, new Point(x, y));
	}
}
