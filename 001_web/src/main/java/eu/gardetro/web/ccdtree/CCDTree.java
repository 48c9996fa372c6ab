/*
 * Shows a DOM document, parsed by TreeParser from the given URI, as a Swing tree whose children
 * are computed on demand: each DOM element lists its DOM child nodes first and then the comments
 * that documentManager holds under its "xmi:id", and each comment lists the comments held under
 * its own id. The model ignores listeners, so it never notifies the tree of changes. A right-click
 * records the clicked path and the relevant editable comment in the popup before its actions run.
 * "Open" routes text annotations to a text editor and comments to a comment view. The renderer,
 * toolbar checkbox and popup item all share the showPrefixes flag.
 */
package eu.gardetro.web.ccdtree;

import eu.gardetro.web.DocumentManager;
import eu.gardetro.web.Icons;
import eu.gardetro.web.WebInterface;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.texteditor.TextPanel;
import eu.gardetro.web.toolbar.ToolComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CCDTree extends JTree implements ToolComponent {
	private static final long serialVersionUID = 1L;

	private final WebInterface webInterface;
	private final DocumentManager documentManager;
	private Component[] tools;
	/**
	 * Read by the renderer on every paint and flipped only by PrefixListener; the toolbar checkbox
	 * and the popup item are set to match it.
	 */
	private boolean showPrefixes = true;

	public CCDTree(URI uri, WebInterface wi) {
		webInterface = wi;
		documentManager = wi.documentManager;
		final Document document = TreeParser.parse(uri, wi);
		setModel(new TreeModel() {

			@Override
			public Object getRoot() {
				return document.getFirstChild();
			}

			@Override
			public Object getChild(Object parent, int index) {
				if (parent instanceof Node) {
					Node node = (Node) parent;
					NodeList children = node.getChildNodes();
					// Indexes below the DOM child count are DOM children; higher ones index into
					// the comment list, e.g. with 3 DOM children, index 4 is comment 1. That
					// branch is reached only when getChildCount counted comments, which requires
					// an xmi:id.
					if (index < children.getLength())
						return children.item(index);
					return documentManager.getComments(node.getAttributes().getNamedItem("xmi:id").getNodeValue()).get(index - children.getLength());
				} else {
					Comment c = (Comment) parent;
					return documentManager.getComments(c.id).get(index);
				}
			}

			@Override
			public int getChildCount(Object parent) {
				if (parent instanceof Node) {
					Node node = ((Node) parent);
					int length = node.getChildNodes().getLength();
					// The variable is reused for the id attribute; an element without xmi:id gets
					// no comment children.
					node = node.getAttributes().getNamedItem("xmi:id");
					List<Comment> l = null;
					if (node != null)
						l = documentManager.getComments(node.getNodeValue());
					// A null list counts as no comments; e.g. 2 DOM children plus 3 comments gives
					// 5.
					return l == null ? length : (length + l.size());
				} else {
					Comment c = (Comment) parent;
					List<Comment> l = documentManager.getComments(c.id);
					return l == null ? 0 : l.size();
				}
			}

			@Override
			public boolean isLeaf(Object node) {
				// Based on getChildCount, so an element whose only children are comments can still
				// be expanded.
				if (getChildCount(node) <= 0)
					return true;
				return false;
			}

			@Override
			public void valueForPathChanged(TreePath path, Object newValue) {
				System.out.println("valueForPathChanged");
			}

			@Override
			public int getIndexOfChild(Object parent, Object child) {
				if (parent instanceof Node) {
					// DOM children are matched by node identity; a DOM node that is not a child
					// throws instead of returning -1.
					if (child instanceof Node) {
						NodeList nodeList = ((Node) parent).getChildNodes();
						Node c = (Node) child;
						for (int i = 0; i < nodeList.getLength(); i++) {
							if (nodeList.item(i).isSameNode(c)) {
								return i;
							}
						}
						throw new IndexOutOfBoundsException("Could not get index of child " + child + ".");
					} else {
						// Comment children come after the DOM children and are found through
						// Comment.equals, which compares ids only; -1 when the comment is absent.
						int index = documentManager.getComments(((Node) parent).getAttributes().getNamedItem("xmi:id").getNodeValue()).indexOf(child);
						return index < 0 ? -1 : ((Node) parent).getChildNodes().getLength() + index;
					}
				} else {
					// Resolved through Comment.equals, so any comment with the same id matches.
					return documentManager.getComments(((Comment) parent).id).indexOf(child);
				}
			}

			// Listeners are dropped, so the tree is never told when comments are added or removed.
			@Override
			public void addTreeModelListener(TreeModelListener l) {
			}

			@Override
			public void removeTreeModelListener(TreeModelListener l) {
			}
		});
		setCellRenderer(new CCDTreeCellRenderer());
		// Collapses the root that JTree expands when the model is set, so the tree starts with
		// only its root row.
		setExpandedState(getPathForRow(0), false);
		// Lets open(String) select a deeply nested node and have all of its ancestors expanded so
		// it is visible.
		setExpandsSelectedPaths(true);
		final CCDTreePopupMenu popup = new CCDTreePopupMenu();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Uses a right-button click rather than the platform popup trigger.
				if (e.getButton() == MouseEvent.BUTTON3)
					popup.show(CCDTree.this, e.getX(), e.getY());
			}
		});
		addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = e.getNewLeadSelectionPath();
				if (path != null) {
					// Only DOM nodes update the properties viewer, and the root is passed along; a
					// comment selection or a cleared selection leaves the viewer unchanged.
					if (path.getLastPathComponent() instanceof Node)
						webInterface.propertiesViewer.setView(
								(Node) path.getLastPathComponent(), document.getFirstChild());
				}
			}
		});
		initTools();
	}

	private void initTools() {
		JButton expandAllButton = new JButton("Expand All");
		JButton collapseAllButton = new JButton("Collapse All");
		JCheckBox prefixCheck = new JCheckBox("Show Prefixes", showPrefixes);

		expandAllButton.setToolTipText("Expands each individual node in the tree.");
		collapseAllButton.setToolTipText("Collapses each individual node in the tree.");
		prefixCheck.setToolTipText("Enables or disables the prefixed types of the nodes.");

		expandAllButton.addActionListener(new ExpandAllListener());
		collapseAllButton.addActionListener(new CollapseAllListener());
		prefixCheck.addActionListener(new PrefixListener());
		
		prefixCheck.setOpaque(false);

		// The order matters: PrefixListener casts tools[2] to the prefix checkbox.
		tools = new Component[] { expandAllButton, collapseAllButton, prefixCheck };
	}

	@Override
	public Component[] getTools() {
		return tools;
	}

	private void handle(Object o) {
		if (o instanceof Node) {
			Node node = (Node) o;
			if (node.getNodeName().equals("annotations")) {
				NamedNodeMap map = node.getAttributes();
				if (map.getNamedItem("xmi:type").getNodeValue().contains("TxtAnnotation")) {
					webInterface.setFullView(false);
					openInTextEditor(map);
				}
			}
		} else {
			webInterface.setFullView(false);
			Comment com = (Comment) o;
			CommentViewer cv;
			if (com.isEditable()) {
				// The cast relies on openFile returning a CommentEditor for EDITCOMMENT.
				cv = (CommentEditor) webInterface.openFile(URI.create("comment://" + com.getParentId() + "/" + com.id),
						FileBrowser.FileType.EDITCOMMENT, com.getParentId());
			} else {
				cv = (CommentViewer) webInterface.openFile(URI.create("comment://" + com.getParentId() + "/" + com.id),
						FileBrowser.FileType.COMMENT, com.getParentId());
			}
			cv.setComment(com);
		}
	}

	private void openInTextEditor(NamedNodeMap map) {
		String suffixPath = map.getNamedItem("uri").getNodeValue();
		TextPanel panel = (TextPanel) webInterface.openFile(
				FileBrowser.makeValidURI(webInterface.path + "documents/" + suffixPath), FileBrowser.FileType.TXT, suffixPath);
		// The caret goes one past the stored start, e.g. start "41" puts it at 42. The value is
		// parsed before the panel is checked for null.
		int start = 1 + Integer.parseInt(map.getNamedItem("start").getNodeValue());
		if (panel == null) {
			System.out.println("null");
			return;
		}
		panel.getTextEditor().setCaretPosition(start);
	}

	/**
	 * Pre-order over DOM children only, so comment children are not expanded here.
	 */
	private void expandChildren(TreePath path) {
		expandPath(path);
		NodeList nodes = ((Node) path.getLastPathComponent()).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			expandChildren(path.pathByAddingChild(child));
		}
	}

	/**
	 * Children are collapsed before their parent, because collapsing a path under a collapsed
	 * parent makes JTree expand that parent again.
	 */
	private void collapseChildren(TreePath path) {
		NodeList nodes = ((Node) path.getLastPathComponent()).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			collapseChildren(path.pathByAddingChild(child));
		}
		collapsePath(path);
	}

	/**
	 * Expands the whole tree.
	 */
	public void expandAll() {
		// getRowCount is re-read on every pass, so rows revealed by an expansion are expanded too,
		// comments included.
		for (int i = 0; i < getRowCount(); i++)
			expandRow(i);
	}

	/**
	 * Tries to find a {@link Node} with a matching id "xmi:id" and returns it
	 * if it can be found, null otherwise.
	 * 
	 * @param id
	 *            The value of the id to be searched for.
	 * @return The matching node if one was found, null otherwise.
	 */
	public Node find(String id) {
		return DocumentManager.findNodeById((Node) getModel().getRoot(), id);
	}

	/**
	 * Tries to find a {@link Node} with a matching id "xmi:id". If a match
	 * could be made, the tree tries to open the node.
	 * 
	 * @param id
	 *            The value of the id to be searched for.
	 */
	public void open(String id) {
		Node root = (Node) getModel().getRoot();
		// With setExpandsSelectedPaths enabled, selecting the returned path also reveals it.
		Object[] array = open(root, id, 0);
		if (array != null) {
			setSelectionPath(new TreePath(array));
		} else {
			System.err.println("Node with xmi:id=\"" + id + "\" not found!");
		}
	}

	/**
	 * Depth-first search in document order that returns the first match. The array is sized at the
	 * hit, and each caller fills its own slot while returning; e.g. a match at depth 2 yields
	 * length 3 with [2]=match, [1]=parent, [0]=root. Comments are not searched.
	 */
	private Object[] open(Node node, String id, int depth) {
		Node idNode = node.getAttributes().getNamedItem("xmi:id");
		if (idNode != null && id.equals(idNode.getNodeValue())) {
			Object[] array = new Object[depth + 1];
			array[depth] = node;
			return array;
		}
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			Object[] array = open(child, id, depth + 1);
			if (array != null) {
				array[depth] = node;
				return array;
			}
		}
		return null;
	}

	private class CCDTreeCellRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// Sets the selection colours and the default text and icon, which the code below
			// overrides.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			Icon icon = null;
			// Stays empty for annotations and relations, so those rows get no prefix.
			String prefix = "";

			// Check if value is not a Comment.
			if (value instanceof Node) {
				Node node = (Node) value;
				NamedNodeMap map = node.getAttributes();

				// Get the correct text and icon.
				if (node.getNodeName().equals("annotations")) {
					setText(map.getNamedItem("phrase").getNodeValue());
					if (map.getNamedItem("xmi:type").getNodeValue().contains("Expert"))
						icon = Icons.getIcon("treeExpert");
					else
						icon = Icons.getIcon("treeAnnotation");
				} else if (!node.getNodeName().equals("relations")) {
					setText(map.getNamedItem("name").getNodeValue());
					// Nested subtypes take the icon and prefix of the nearest ancestor that is not
					// "subtypes".
					while (node.getNodeName().equals("subtypes")) {
						node = node.getParentNode();
					}
					icon = getIcon(node.getNodeName().toLowerCase());
					prefix = DocumentManager.getTypePrefix(node);
				} else {
					// Builds "source relation target" from the parent's name, this node's name and
					// the name of the node referenced by "target" or else "targetInstance". That
					// id is looked up across the whole document on every paint. With neither
					// attribute, target stays empty.
					String source = node.getParentNode().getAttributes().getNamedItem("name").getNodeValue();
					String relation = map.getNamedItem("name").getNodeValue();
					String target = "";
					Node targetNode = map.getNamedItem("target");
					if (targetNode == null)
						targetNode = map.getNamedItem("targetInstance");
					if (targetNode != null) {
						targetNode = DocumentManager.findNodeById((Node) getModel().getRoot(), targetNode.getNodeValue());
						target = targetNode.getAttributes().getNamedItem("name").getNodeValue();
					}
					setText(source + " " + relation + " " + target);
					icon = getIcon("relations");
				}
			} else {
				Comment c = (Comment) value;
				// The text is the comment's head, and editable comments are marked with a leading
				// "*".
				setText(c.toString());
				if (c.isEditable()) {
					icon = Icons.getIcon("treeCommentNew");
					prefix = "*Comment: ";
				} else {
					icon = Icons.getIcon("treeComment");
					prefix = "Comment: ";
				}
			}
			// Applied after every branch has set its text, so toggling the flag affects all kinds
			// of row.
			if(showPrefixes)
				setText(prefix + getText());
			// A null icon keeps the default icon set by the superclass call.
			if (icon != null)
				setIcon(icon);
			return this;
		}

		/**
		 * Maps lower-cased element names to icons. An unknown name is printed and yields null,
		 * which leaves the default icon in place.
		 */
		private Icon getIcon(String s) {
			if (s.equals("ccd"))
				return Icons.getIcon("treeRoot");
			else if (s.equals("actors"))
				return Icons.getIcon("treeActor");
			else if (s.equals("objects"))
				return Icons.getIcon("treeObject");
			else if (s.equals("actions"))
				return Icons.getIcon("treeAction");
			else if (s.equals("conditions"))
				return Icons.getIcon("treeCondition");
			else if (s.equals("enums"))
				return Icons.getIcon("treeEnum");
			else if (s.equals("literals"))
				return Icons.getIcon("treeLiteral");
			else if (s.equals("variables"))
				return Icons.getIcon("treeVariable");
			else if (s.equals("instances"))
				return Icons.getIcon("treeInstance");
			else if (s.equals("relations"))
				return Icons.getIcon("treeRelation");
			else if (s.equals("attributes"))
				return Icons.getIcon("treeAttribute");
			System.out.println(s);
			return null;
		}
	}

	private class CCDTreePopupMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;

		/**
		 * Both are set in show() and read by the item actions. com holds the editable comment to
		 * change, or null when a new one should be created.
		 */
		private TreePath path = null;
		private Comment com = null;

		private JMenuItem expandCollapse = new JMenuItem("Expand/Collapse", KeyEvent.VK_E);
		private JMenuItem open = new JMenuItem("Open", KeyEvent.VK_O);
		private JMenuItem comment = new JMenuItem("Add Comment", KeyEvent.VK_C);
		private JMenuItem expandChildren = new JMenuItem("Expand Children", KeyEvent.VK_X);
		private JMenuItem collapseChildren = new JMenuItem("Collapse Children", KeyEvent.VK_L);
		private JMenuItem expandAll = new JMenuItem("Expand All", KeyEvent.VK_P);
		private JMenuItem collapseAll = new JMenuItem("Collapse All", KeyEvent.VK_S);
		private JCheckBoxMenuItem prefix = new JCheckBoxMenuItem("Show Prefixes", showPrefixes);

		private CCDTreePopupMenu() {
			expandCollapse.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (path != null) {
						if (isExpanded(path))
							collapsePath(path);
						else
							expandPath(path);
					}
				}
			});
			comment.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (path != null) {
						webInterface.setFullView(false);
						CommentEditor ce;
						if (com == null) {
							String id;
							if (path.getLastPathComponent() instanceof Node)
								id = ((Node) path.getLastPathComponent()).getAttributes().getNamedItem("xmi:id").getNodeValue();
							else
								id = ((Comment) path.getLastPathComponent()).id;
							ce = (CommentEditor) webInterface.openFile(
									URI.create("comment://" + id + "/" + webInterface.user), FileBrowser.FileType.EDITCOMMENT, id);
						} else {
							ce = (CommentEditor) webInterface.openFile(
									URI.create("comment://" + com.getParentId() + "/" + webInterface.user), FileBrowser.FileType.EDITCOMMENT,
									com.getParentId());
						}
						ce.setComment(com);
					}
				}
			});
			expandChildren.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Enabled only when the clicked node is a DOM node with children, so path is
					// non-null here.
					expandChildren(path);
				}
			});
			collapseChildren.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					collapseChildren(path);
				}
			});
			expandAll.addActionListener(new ExpandAllListener());
			collapseAll.addActionListener(new CollapseAllListener());
			prefix.addActionListener(new PrefixListener());
			open.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (path != null) {
						handle(path.getLastPathComponent());
					}
				}
			});

			add(open);
			add(comment);
			addSeparator();
			add(expandCollapse);
			add(expandChildren);
			add(collapseChildren);
			add(expandAll);
			add(collapseAll);
			addSeparator();
			add(prefix);
		}

		private void show(CCDTree tree, int x, int y) {
			// Null when the click misses every row; then only Expand All, Collapse All and the
			// prefix item stay enabled.
			path = getPathForLocation(x, y);

			// Every item is reset first, because the same menu instance is reused for each click.
			expandCollapse.setEnabled(false);
			com = null;
			comment.setEnabled(false);
			expandChildren.setEnabled(false);
			collapseChildren.setEnabled(false);
			open.setEnabled(false);
			prefix.setSelected(showPrefixes);

			if (path != null) {
				// Selecting the clicked row also fires the selection listener, which updates the
				// properties viewer.
				setSelectionPath(path);
				if (path.getLastPathComponent() instanceof Node) {
					Node node = (Node) path.getLastPathComponent();

					Node idNode = node.getAttributes().getNamedItem("xmi:id");
					if (idNode != null) {
						comment.setEnabled(true);
						com = documentManager.getEditableComment(idNode.getNodeValue());
						if (com == null)
							comment.setText("Add Comment");
						else
							comment.setText("Edit/Remove Comment");
					}

					// Counts DOM children only, so rows whose only children are comments get no
					// expand or collapse items.
					if (node.hasChildNodes()) {
						if (isExpanded(path))
							expandCollapse.setText("Collapse");
						else
							expandCollapse.setText("Expand");
						expandCollapse.setEnabled(true);
						expandChildren.setEnabled(true);
						collapseChildren.setEnabled(true);
					}
					// Matches the only DOM case that handle() acts on.
					if (node.getNodeName().equals("annotations")
							&& node.getAttributes().getNamedItem("xmi:type").getNodeValue().contains("TxtAnnotation")) {
						open.setEnabled(true);
					}
				} else {
					com = (Comment) path.getLastPathComponent();
					comment.setEnabled(true);
					open.setEnabled(true);
					comment.setText("Edit/Remove Comment");
					// For someone else's comment, com becomes the editable comment attached under
					// it, so the action edits that reply or creates a new one under the clicked
					// comment. For an editable comment, com stays the clicked comment itself.
					if (!com.isEditable()) {
						com = documentManager.getEditableComment(com.id);
						if (com == null) {
							comment.setText("Add Comment");
						}
					}
				}
			}
			super.show(tree, x, y);
		}
	}

	private class ExpandAllListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			expandAll();
		}
	}

	private class CollapseAllListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Collapses the whole DOM tree bottom-up, starting from the root row.
			collapseChildren(getPathForRow(0));
		}
	}
	
	private class PrefixListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			showPrefixes = !showPrefixes;
			// updateUI forces every row to render again with the new prefixes. The toolbar
			// checkbox is then synced, while the popup item is synced on its next show().
			updateUI();
			((JCheckBox) tools[2]).setSelected(showPrefixes);
		}
	}
}
