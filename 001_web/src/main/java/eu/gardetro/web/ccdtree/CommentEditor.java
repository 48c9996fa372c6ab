package eu.gardetro.web.ccdtree;

import eu.gardetro.web.TabPane;
import eu.gardetro.web.WebInterface;
import eu.gardetro.web.toolbar.ToolComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Instances of this class provide a view to a {@link Comment Comments}
 * properties such as the author, the head and the comment-text.
 */
public class CommentEditor extends CommentViewer implements ToolComponent {
	private static final long serialVersionUID = 1L;

	private TabPane tabPane;
	private String parentId;
	private JButton addButton, removeButton;
	private Comment comment;

	public CommentEditor(WebInterface wi, String pid) {
		webInterface = wi;
		tabPane = wi.tabPane;
		parentId = pid;
		init();
		initTools();
	}

	private void initTools() {
		addButton = new JButton("Add");
		removeButton = new JButton("Remove");
		JButton cancelButton = new JButton("Cancel");
		JButton writeButton = new JButton("WRITE");

		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Get the comment-heading and checks for text.
				String head = headField.getText().trim();
				// A title that is empty after trimming is rejected with a dialog, and nothing is
				// added or changed.
				if (head.isEmpty()) {
					JOptionPane.showMessageDialog(CommentEditor.this, "Comment title cannot be empty.",
							"Error Adding Comment", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Get the comment-body.
				String body = area.getText();

				// Adds the comment if no comment is given, otherwise apply
				// changes.
				if (comment == null) {
					// setComment runs before the comment is registered, so the comment field
					// already holds the new Comment and the button switches to "Apply Changes".
					setComment(new Comment(parentId, webInterface.user, head, body));
					webInterface.documentManager.addComment(parentId, comment);
				} else {
					comment.setHead(head);
					comment.setBody(body);
				}

				// The tree models fire no change events, so the trees are refreshed explicitly.
				tabPane.updateTrees();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tabPane.removeComponent(CommentEditor.this);
			}
		});
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				webInterface.documentManager.removeComment(comment);
				tabPane.updateTrees();
				tabPane.removeComponent(CommentEditor.this);
			}
		});
		writeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				webInterface.documentManager.writeComments();
			}
		});

		tools = new Component[] { addButton, cancelButton, removeButton, writeButton };
	}

	@Override
	public Component[] getTools() {
		return tools;
	}

	/**
	 * Update the view with the comments details.
	 * 
	 * @param c
	 *            The comment to show, or null to start a new one.
	 */
	@Override
	public void setComment(Comment c) {
		// Remove is disabled while there is no comment to remove.
		if (c == null) {
			authorField.setText(webInterface.user);
			headField.setText("Enter a title here.");
			area.setText("Enter your comment here and click \"Add\" to add the comment.");
			addButton.setText("Add");
			removeButton.setEnabled(false);
		} else {
			authorField.setText(c.author);
			headField.setText(c.getHead());
			area.setText(c.getBody());
			addButton.setText("Apply Changes");
			removeButton.setEnabled(true);
		}
		// Whether this field is null decides whether Add creates a new comment or updates this
		// one.
		comment = c;
	}
}
