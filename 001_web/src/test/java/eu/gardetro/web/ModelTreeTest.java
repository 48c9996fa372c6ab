/*
 * Drives the model tree of the started sample project. It checks how rows are labelled with and
 * without type prefixes, where comment nodes sit among a node's children, and how the popup menu
 * and tool buttons expand and collapse rows. It also checks which rows the properties viewer lists
 * for a selected node or for a diagram shape under the pointer. Each test starts a fresh window
 * and disposes every window afterwards, so tests share no tree state.
 */
package eu.gardetro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.gardetro.web.ccddiagram.DiagramScrollPane;
import eu.gardetro.web.ccddiagram.shape.Shape;
import eu.gardetro.web.ccdtree.CCDTree;
import eu.gardetro.web.ccdtree.Comment;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.propertiesviewer.PropertiesViewer;

import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

public class ModelTreeTest {

	private WebInterface wi;
	private CCDTree tree;

	@Before
	public void start() throws Exception {
		wi = Sample.start(Sample.PATH);
		tree = wi.getTree();
	}

	@After
	public void close() {
		Sample.close();
	}

	/**
	 * Renders through the tree's own renderer on the event thread and keeps only the label text,
	 * drawing the value as a non-leaf.
	 */
	private String text(Object value) {
		return Sample.cell(tree, value, false).getText();
	}

	/**
	 * The path is read back from the selection, so this relies on open selecting the node with the
	 * given id.
	 */
	private TreePath pathOf(String id) {
		tree.open(id);
		return tree.getSelectionPath();
	}

	/**
	 * Reads the viewer as a two-column table, with the property name in column 0 and its value in
	 * column 1; a name listed twice keeps its last value.
	 */
	static Map<String, String> properties(PropertiesViewer viewer) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < viewer.getRowCount(); i++) {
			map.put((String) viewer.getValueAt(i, 0), (String) viewer.getValueAt(i, 1));
		}
		return map;
	}

	@Test
	public void treeShowsFoldersRelationsCommentsAndPrefixes() {
		TreeModel model = tree.getModel();
		Object root = model.getRoot();
		// The six folders must be the root's first children, in exactly this order.
		String[] folders = {"Actors", "Objects", "Actions", "Conditions", "Enums", "Variables"};
		for (int i = 0; i < folders.length; i++) {
			assertEquals(folders[i], text(model.getChild(root, i)));
		}
		assertEquals("Actor: Student", text(tree.find("act_student")));
		assertEquals("Book stands on Shelf", text(tree.find("rel_on")));
		// An instance relation is labelled with the instances' names, not with their types' names.
		assertEquals("Book42 stands on Shelf1", text(tree.find("rel_inst_on")));
		Node action = tree.find("ac_borrow");
		// The comment is expected as the action's last child, after all its DOM children.
		Object comment = model.getChild(action, model.getChildCount(action) - 1);
		assertEquals("Comment: Who checks the card?", text(comment));

		// The third tool is taken as the prefix check box. Pressing it strips the prefix from
		// nodes and comments alike, and the root popup's "Show Prefixes" item turns it back on, as
		// the selected box and the "Literal:" label show.
		JCheckBox prefixes = (JCheckBox) tree.getTools()[2];
		Sample.press(prefixes);
		assertEquals("Student", text(tree.find("act_student")));
		assertEquals("Who checks the card?", text(comment));
		Sample.popup(tree, new TreePath(root), "Show Prefixes");
		assertTrue(prefixes.isSelected());
		assertEquals("Literal: borrowed", text(tree.find("lit_borrowed")));
	}

	@Test
	public void commentChildrenAreIndexedAfterTheDomChildren() {
		TreeModel model = tree.getModel();
		Node action = tree.find("ac_borrow");
		Comment comment = wi.documentManager.getComments("ac_borrow").get(0);
		// A comment's index equals the number of DOM children, so comments are numbered straight
		// after them.
		assertEquals(action.getChildNodes().getLength(), model.getIndexOfChild(action, comment));
		Comment reply = new Comment(comment.id, "alice", "Reply", "");
		// Passing the comment's id files the reply under that comment, which the row lookup below
		// confirms.
		wi.documentManager.addComment(comment.id, reply);
		TreePath path = pathOf("ac_borrow").pathByAddingChild(comment);
		tree.expandPath(path);
		// updateUI runs on the event thread so the tree rebuilds its rows and the reply, added
		// after the comment was expanded, gets a row.
		Sample.onEdt(tree::updateUI);
		assertTrue(tree.getRowForPath(path.pathByAddingChild(reply)) > 0);
	}

	@Test
	public void popupAndToolsExpandAndCollapse() {
		TreePath root = new TreePath(tree.getModel().getRoot());
		TreePath book = pathOf("obj_book");
		tree.collapsePath(root);
		// "Expand Children" on the root is expected to open nested levels too, down to the parent
		// of inst_book42.
		Sample.popup(tree, root, "Expand Children");
		assertTrue(tree.isExpanded(book));
		assertTrue(tree.isExpanded(pathOf("inst_book42").getParentPath()));
		Sample.popup(tree, book, "Collapse");
		assertFalse(tree.isExpanded(book));
		Sample.popup(tree, book, "Expand");
		assertTrue(tree.isExpanded(book));
		Sample.popup(tree, root, "Collapse Children");
		// Collapsing the root's children also collapses the root itself, which leaves a single
		// row.
		assertFalse(tree.isExpanded(root));
		assertEquals(1, tree.getRowCount());

		// Tools 0 and 1 act as expand-all and collapse-all; the popup's "Collapse All" and "Expand
		// All" must reach the same row counts as the buttons.
		Sample.press((AbstractButton) tree.getTools()[0]);
		int all = tree.getRowCount();
		assertTrue(all > 40);
		Sample.popup(tree, root, "Collapse All");
		assertEquals(1, tree.getRowCount());
		Sample.popup(tree, root, "Expand All");
		assertEquals(all, tree.getRowCount());
		Sample.press((AbstractButton) tree.getTools()[1]);
		assertEquals(1, tree.getRowCount());
	}

	@Test
	public void selectingANodeOrPointingAtAShapeListsItsProperties() {
		tree.setSelectionPath(pathOf("ac_borrow"));
		Map<String, String> p = properties(wi.propertiesViewer);
		assertEquals("borrow book", p.get("Name"));
		assertEquals("Member, Librarian", p.get("Actors"));
		assertEquals("book is available", p.get("Preconditions"));
		assertEquals("book is borrowed", p.get("Postconditions"));

		// Opening the diagram and sending MOUSE_ENTERED at (1,1) to the librarian shape replaces
		// the listed properties. The shape's list has an Actions row but no Actors row.
		DiagramScrollPane pane = (DiagramScrollPane) wi.openFile(URI.create("sample/library.ccd_diagram"),
				FileBrowser.FileType.DIAGRAM, "library.ccd_diagram");
		for (java.awt.Component c : pane.diagram.getComponents()) {
			if (c instanceof Shape && ((Shape) c).hasId("s_librarian")) {
				Sample.mouse(c, MouseEvent.MOUSE_ENTERED, 1, 1, 0, 0, 0);
			}
		}
		p = properties(wi.propertiesViewer);
		assertEquals("Librarian", p.get("Name"));
		assertEquals("check availability", p.get("Actions"));
		assertFalse(p.containsKey("Actors"));
	}

	@Test
	public void propertiesFollowTheKindOfNode() {
		// Each kind of node lists its own rows: supertype or subtypes for actors, the set flag,
		// relation and target for conditions, the opposite for relations, and the expert and
		// target for annotations.
		tree.setSelectionPath(pathOf("act_student"));
		assertEquals("Member", properties(wi.propertiesViewer).get("Supertype"));
		tree.setSelectionPath(pathOf("act_member"));
		assertEquals("Student", properties(wi.propertiesViewer).get("Subtypes"));
		tree.setSelectionPath(pathOf("cond_available"));
		Map<String, String> p = properties(wi.propertiesViewer);
		assertEquals("true", p.get("Is Set"));
		assertEquals("state", p.get("Relation or Attribute"));
		assertEquals("available", p.get("Target Value"));
		tree.setSelectionPath(pathOf("rel_lends"));
		assertEquals("stands on", properties(wi.propertiesViewer).get("Opposite"));
		tree.setSelectionPath(pathOf("an_expert"));
		p = properties(wi.propertiesViewer);
		assertEquals("Dr. Reader", p.get("Expert"));
		assertEquals("Librarian", p.get("Annotates"));
		tree.setSelectionPath(pathOf("var_copy"));
		assertEquals("Book, Book42", properties(wi.propertiesViewer).get("Concepts"));
	}
}
