/*
 * Drives the comment workflow through the running GUI. A popup menu on the tree opens a comment
 * tab, and toolbar buttons act on the selected tab while DocumentManager holds the comments, keyed
 * by the id they answer. The first test adds, edits, writes, reloads and removes the user's own
 * comment. The second opens another author's comment read-only and replies to it. After each test,
 * close runs Sample.close.
 */
package eu.gardetro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.gardetro.web.ccdtree.CCDTree;
import eu.gardetro.web.ccdtree.Comment;
import eu.gardetro.web.ccdtree.CommentEditor;
import eu.gardetro.web.ccdtree.CommentViewer;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

public class CommentTest {

	@After
	public void close() {
		Sample.close();
	}

	private static JButton tool(WebInterface wi, String text) {
		return Sample.find(wi.toolBar, JButton.class, text);
	}

	@Test
	public void commentsAreAddedEditedRemovedAndWritten() throws Exception {
		// This test presses WRITE, so it runs on the path Sample.copy gives rather than on
		// Sample.PATH, which the other test uses without writing.
		String path = Sample.copy();
		WebInterface wi = Sample.start(path);
		CCDTree tree = wi.getTree();
		// The sample's comment by bob is not editable, because loadComments marks a comment
		// editable only when its author equals the user.
		Comment bobs = wi.documentManager.getComments("ac_borrow").get(0);
		assertEquals("bob", bobs.author);
		assertFalse(bobs.isEditable());

		tree.open("ac_check");
		TreePath check = tree.getSelectionPath();
		tree.expandPath(check);
		Sample.popup(tree, check, "Add Comment");
		CommentEditor editor = (CommentEditor) wi.tabPane.getSelectedComponent();
		JTextField title = Sample.find(editor, JTextField.class, "Enter a title here.");
		// A title of spaces must be refused. The click is queued on the event thread, and the loop
		// polls up to 100 times at 50 ms, about five seconds, for the message label to show.
		title.setText("  ");
		JButton add = tool(wi, "Add");
		SwingUtilities.invokeLater(add::doClick);
		JLabel message = null;
		for (int i = 0; i < 100 && message == null; i++) {
			Thread.sleep(50);
			message = Sample.findShowing(JLabel.class, "Comment title cannot be empty.");
		}
		assertNotNull(message);
		Window dialog = SwingUtilities.getWindowAncestor(message);
		Sample.onEdt(dialog::dispose);
		Sample.flush();
		// Once the dialog is gone, no comment may have been stored for ac_check.
		assertTrue(wi.documentManager.getComments("ac_check").isEmpty());

		title.setText("Only staff");
		Sample.press(add);
		Comment mine = wi.documentManager.getEditableComment("ac_check");
		assertEquals("Only staff", mine.getHead());
		// A row above zero means the new comment shows in the tree as a child of the ac_check
		// node.
		assertTrue(tree.getRowForPath(check.pathByAddingChild(mine)) > 0);
		title.setText("Only the staff");
		Sample.press(tool(wi, "Apply Changes"));
		// Apply Changes changed the same Comment object in place.
		assertEquals("Only the staff", mine.getHead());
		Sample.press(tool(wi, "WRITE"));

		// A second WebInterface on the same path reads the comments.xml that WRITE saved. The
		// comment loads as editable again because its author is the user.
		WebInterface again = Sample.start(path);
		List<Comment> loaded = again.documentManager.getComments("ac_check");
		assertEquals("Only the staff", loaded.get(0).getHead());
		assertTrue(loaded.get(0).isEditable());

		Sample.popup(tree, check.pathByAddingChild(mine), "Edit/Remove Comment");
		editor = (CommentEditor) wi.tabPane.getSelectedComponent();
		Sample.press(tool(wi, "Remove"));
		assertNull(wi.documentManager.getEditableComment("ac_check"));
		// Remove closes the editor's tab and takes the comment out of the tree, which gives row
		// -1.
		assertTrue(wi.tabPane.indexOfComponent(editor) < 0);
		assertEquals(-1, tree.getRowForPath(check.pathByAddingChild(mine)));
	}

	@Test
	public void anotherAuthorsCommentOpensReadOnlyWithReply() throws Exception {
		WebInterface wi = Sample.start(Sample.PATH);
		CCDTree tree = wi.getTree();
		tree.open("ac_borrow");
		Comment bobs = wi.documentManager.getComments("ac_borrow").get(0);
		assertNull(wi.documentManager.getEditableComment("ac_borrow"));
		tree.expandPath(tree.getSelectionPath());
		Sample.popup(tree, tree.getSelectionPath().pathByAddingChild(bobs), "Open");
		CommentViewer viewer = (CommentViewer) wi.tabPane.getSelectedComponent();
		assertFalse(viewer instanceof CommentEditor);
		// The title field of bob's comment is shown but cannot be edited.
		assertFalse(Sample.find(viewer, JTextField.class, "Who checks the card?").isEditable());
		Sample.press(tool(wi, "Reply"));
		CommentEditor reply = (CommentEditor) wi.tabPane.getSelectedComponent();
		// The reply tab is titled with the id of the comment it answers.
		assertEquals(bobs.id, wi.tabPane.getTitleAt(wi.tabPane.getSelectedIndex()));
		Sample.find(reply, JTextField.class, "Enter a title here.").setText("At the desk");
		Sample.press(tool(wi, "Add"));
		// The reply is stored under bob's comment id, so comments can hang on comments as well as
		// on elements.
		assertEquals(bobs.id, wi.documentManager.getEditableComment(bobs.id).getParentId());

		// Cancel in full view closes the tab and brings the normal layout back.
		Sample.press(tool(wi, "Full View"));
		Sample.press(tool(wi, "Cancel"));
		assertTrue(wi.tabPane.isShowing());
		// Cancel closes only the reply tab, so one tab is left.
		assertEquals(1, wi.tabPane.getTabCount());
		assertTrue(wi.tabPane.indexOfComponent(reply) < 0);
		assertTrue(tool(wi, "Full View").isEnabled());
	}
}
