/*
 * Shows one comment read-only as a title, author and body panel, and offers a Reply tool to the
 * surrounding toolbar. The WebInterface constructor builds the layout first and then the tool.
 * setComment must run before Reply is useful, because it stores the comment id that Reply uses to
 * find or open an editor through the web interface.
 */
package eu.gardetro.web.ccdtree;

import eu.gardetro.web.WebInterface;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.toolbar.ToolComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CommentViewer extends JPanel implements ToolComponent {
	private static final long				serialVersionUID	= 1L;
	
	protected WebInterface					webInterface;
	
	protected JTextField					headField;
	protected JTextField					authorField;
	protected JTextArea						area;
	
	protected Component[]					tools;
	
	private String							id;
	
	/**
	 * Builds nothing, so the fields, layout and tools stay null.
	 */
	public CommentViewer() {
		
	}
	
	public CommentViewer(WebInterface webInterface) {
		this.webInterface = webInterface;
		
		init();
		initTools();
	}
	
	protected void init() {
		headField = new JTextField();
		authorField = new JTextField();
		area = new JTextArea();
		
		JLabel titleLabel = new JLabel("Title:");
		JLabel authorLabel = new JLabel("Author: ");
		JLabel commentLabel = new JLabel("Comment:");
		
		JScrollPane areaScroll = new JScrollPane(area);
		
		// Unbounded width with a 15-pixel height cap lets the single-line fields stretch sideways
		// without growing tall when GroupLayout hands out extra height.
		Dimension size = new Dimension(Integer.MAX_VALUE, 15);
		
		headField.setMaximumSize(size);
		authorField.setMaximumSize(size);
		authorField.setEditable(false);
		
		GroupLayout layout = new GroupLayout(this);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		
		// The labels form one column and the two fields a second column beside it; the comment
		// label and the scrolled area then span the full width below.
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup()
								.addComponent(titleLabel)
								.addComponent(authorLabel))
						.addGroup(layout.createParallelGroup()
								.addComponent(headField)
								.addComponent(authorField)))
				.addComponent(commentLabel)
				.addComponent(areaScroll));
		// BASELINE groups line up each label's text with its field's text.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(titleLabel)
						.addComponent(headField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(authorLabel)
						.addComponent(authorField))
				.addComponent(commentLabel)
				.addComponent(areaScroll));
		
		this.setLayout(layout);
	}
	
	private void initTools() {
		JButton replyButton = new JButton("Reply");
		
		replyButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				Comment comment = webInterface.documentManager.getEditableComment(id);
				
				CommentEditor editor;
				
				if(comment == null) {
					editor = (CommentEditor) webInterface.openFile(URI.create("comment://" + id + "/" + webInterface.user), FileBrowser.FileType.EDITCOMMENT, id);
				} else {
					editor = (CommentEditor) webInterface.openFile(URI.create("comment://" + comment.getParentId() + "/" + webInterface.user), FileBrowser.FileType.EDITCOMMENT, comment.getParentId());
				}
				editor.setComment(comment);
			}
		});
		// Built once here; getTools returns this same array on every call.
		tools = new Component[] { replyButton };
	}
	
	@Override
	public Component[] getTools() {
		return tools;
	}
	
	public void setComment(Comment comment) {
		System.out.println(comment);
		
		authorField.setText(comment.author);
		
		headField.setText(comment.getHead());
		area.setText(comment.getBody());
		
		// The author field is already locked in init. The non-opaque area lets the panel
		// background show through.
		headField.setEditable(false);
		area.setEditable(false);
		area.setOpaque(false);
		
		// Kept for the Reply button, which builds its target URI from it.
		id = comment.id;
	}
}
