/*
 * Opens the sample's text document in a tab and checks how model annotations appear on it. Each
 * placed annotation gets a highlight coloured by its kind, and clicking in the text selects the
 * annotation at the caret in the model tree. Opening a text annotation from the tree shows the
 * document with the caret at the annotation. The gutter beside the text is painted onto an image
 * to check that it is cleared.
 */
package eu.gardetro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import eu.gardetro.web.ccdtree.CCDTree;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.texteditor.SidePanel;
import eu.gardetro.web.texteditor.TextEditor;
import eu.gardetro.web.texteditor.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;

import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Node;

public class TextTest {

	@After
	public void close() {
		Sample.close();
	}

	/**
	 * Returns the colour of the first highlight that starts at start, or null if none does; it
	 * expects every highlight to use a DefaultHighlightPainter.
	 */
	private static Color colorAt(Highlighter.Highlight[] hls, int start) {
		for (Highlighter.Highlight hl : hls) {
			if (hl.getStartOffset() == start) {
				return ((DefaultHighlighter.DefaultHighlightPainter) hl.getPainter()).getColor();
			}
		}
		return null;
	}

	@Test
	public void documentHighlightsAnnotationsAndLinksThemToTheTree() throws Exception {
		// An annotation before the text's start gets no highlight.
		String member = "<annotations xmi:type=\"ccd:TxtAnnotation\" xmi:id=\"an_member\"";
		// The extra annotation goes into a temporary copy of the sample, so the shared sample
		// project stays unchanged for other tests.
		String copy = Sample.copy("library.ccd", member,
				"<annotations xmi:type=\"ccd:TxtAnnotation\" xmi:id=\"an_lost\" start=\"-4\" length=\"2\" uri=\"library.txt\"/>" + member);
		WebInterface wi = Sample.start(copy);
		TextPanel panel = (TextPanel) wi.openFile(FileBrowser.makeValidURI(copy + "documents/library.txt"),
				FileBrowser.FileType.TXT, "library.txt");
		TextEditor editor = panel.getTextEditor();
		String text = editor.getText();
		Highlighter.Highlight[] hls = editor.getHighlighter().getHighlights();
		assertEquals(14, hls.length);
		// Colours are matched by the offset of each word's first occurrence, so a highlight must
		// start exactly there to be found.
		assertEquals(new Color(0xff6565), colorAt(hls, text.indexOf("member")));
		// A subtype's annotation takes the colour of its actor.
		assertEquals(new Color(0xff6565), colorAt(hls, text.indexOf("student")));
		assertEquals(new Color(0x72f96e), colorAt(hls, text.indexOf("title")));
		assertEquals(new Color(0x808080), colorAt(hls, text.indexOf("Book42")));
		assertEquals(new Color(0xfb7c00), colorAt(hls, text.indexOf("available")));

		// A bare MOUSE_CLICKED does not move Swing's caret, so the annotation is chosen at the
		// caret set here and the click coordinates do not matter.
		editor.setCaretPosition(text.indexOf("Shelf1") + 2);
		Sample.click(editor, 1, 1, MouseEvent.BUTTON1, 1, 0);
		Node selected = (Node) wi.getTree().getSelectionPath().getLastPathComponent();
		assertEquals("an_shelf1", selected.getAttributes().getNamedItem("xmi:id").getNodeValue());

		// A selection's highlight gets no icon, and the gutter is cleared before its icons are drawn.
		Sample.onEdt(() -> {
			editor.getCaret().setSelectionVisible(true);
			editor.select(0, 10);
			// Shrinking the panel forces a new layout; the two flushes let that layout and the
			// events it queues finish before the gutter is painted.
			panel.setSize(panel.getWidth() - 50, panel.getHeight());
		});
		Sample.flush();
		Sample.flush();
		SidePanel side = Sample.find(panel, SidePanel.class, null);
		// The image is filled red first, so any pixel the side panel fails to paint stays red. The
		// middle pixel at y=20 must then show the background, meaning no icon is drawn for the
		// selection.
		BufferedImage image = new BufferedImage(side.getWidth(), side.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		Sample.onEdt(() -> side.paint(g));
		assertEquals(side.getBackground().getRGB(), image.getRGB(side.getWidth() / 2, 20));
	}

	@Test
	public void openOnATextAnnotationShowsItsDocumentAtItsPlace() throws Exception {
		WebInterface wi = Sample.start(Sample.PATH);
		CCDTree tree = wi.getTree();
		tree.open("an_borrows");
		Sample.popup(tree, tree.getSelectionPath(), "Open");
		TextPanel panel = (TextPanel) wi.tabPane.getSelectedComponent();
		// Opening the same document again returns the panel already open, whatever title is
		// passed.
		assertSame(panel, wi.openFile(FileBrowser.makeValidURI("sample/documents/library.txt"), FileBrowser.FileType.TXT, "x"));
		// The caret is expected one character past the start of "borrows".
		assertEquals(panel.getTextEditor().getText().indexOf("borrows") + 1, panel.getTextEditor().getCaretPosition());
	}
}
