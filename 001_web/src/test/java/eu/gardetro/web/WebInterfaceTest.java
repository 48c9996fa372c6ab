/*
 * Starts the program on the sample project, on a temporary copy or on an empty folder, and checks
 * the main window. It covers the split layout, the fatal-error view when index.xml is missing, and
 * how double-clicking file-browser rows opens each file type. It also covers PDF rendering and how
 * tabs are reused, closed and moved in and out of full view, with the toolbar following the
 * selected tab. Every window is disposed after each test.
 */
package eu.gardetro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.gardetro.web.ccddiagram.DiagramScrollPane;
import eu.gardetro.web.ccdtree.CCDTree;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.filebrowser.FileTree;
import eu.gardetro.web.texteditor.TextPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Node;

public class WebInterfaceTest {

	@After
	public void close() {
		Sample.close();
	}

	@Test
	public void startShowsFileBrowserTabsPropertiesAndModelTree() throws Exception {
		WebInterface wi = Sample.start(Sample.PATH);
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(wi.getPanel());
		assertEquals("CCD: Library", frame.getTitle());
		// The centre holds nested splits: the file browser on the left, then the tabs above the
		// properties, with the model tree on the far right.
		BorderLayout layout = (BorderLayout) wi.getPanel().getLayout();
		assertSame(wi.toolBar, layout.getLayoutComponent(BorderLayout.PAGE_START));
		JSplitPane outer = (JSplitPane) layout.getLayoutComponent(BorderLayout.CENTER);
		assertSame(wi.fileBrowser.getTree(), ((JScrollPane) outer.getLeftComponent()).getViewport().getView());
		JSplitPane tree = (JSplitPane) outer.getRightComponent();
		assertSame(wi.getTree(), ((JScrollPane) tree.getRightComponent()).getViewport().getView());
		JSplitPane vertical = (JSplitPane) tree.getLeftComponent();
		assertSame(wi.tabPane, vertical.getTopComponent());
		assertSame(wi.propertiesViewer, ((JScrollPane) vertical.getBottomComponent()).getViewport().getView());
		TreeModel model = wi.getTree().getModel();
		assertEquals(6, model.getChildCount(model.getRoot()));
	}

	@Test
	public void missingIndexShowsFatalErrorAndTrace() throws Exception {
		// A fresh temporary folder has no index.xml. The title, the red text and the stack-trace
		// line show the load failure is caught and printed with its trace.
		String empty = Files.createTempDirectory("empty").toString() + "/";
		WebInterface wi = Sample.start(empty);
		assertEquals("Fatal error.", ((JFrame) SwingUtilities.getWindowAncestor(wi.getPanel())).getTitle());
		JTextArea area = Sample.find(wi.getPanel(), JTextArea.class, null);
		assertEquals(Color.RED, area.getForeground());
		assertTrue(area.getText().startsWith("A fatal error occurred."));
		assertTrue(area.getText().contains("java.io.FileNotFoundException"));
		assertTrue(area.getText().contains("\n\tat eu.gardetro.web.DocumentManager."));
	}

	/**
	 * Because getRowCount is read on each pass, rows revealed by earlier expansions are expanded
	 * too. Each row is then double-clicked 5 pixels inside its bounds. An entry is the newly
	 * selected tab if the tab count grew, else null, so re-opening an open file also records null.
	 */
	private static List<Component> doubleClickEveryRow(WebInterface wi) {
		FileTree tree = wi.fileBrowser.getTree();
		Sample.onEdt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
		});
		List<Component> opened = new ArrayList<Component>();
		for (int i = 0; i < tree.getRowCount(); i++) {
			int before = wi.tabPane.getTabCount();
			Rectangle r = tree.getRowBounds(i);
			Sample.click(tree, r.x + 5, r.y + 5, 1, 2, 0);
			opened.add(wi.tabPane.getTabCount() > before ? wi.tabPane.getSelectedComponent() : null);
		}
		return opened;
	}

	/**
	 * Only valid for tabs that wrap their view in a scroll pane.
	 */
	private static Component viewOf(Component c) {
		return ((JScrollPane) c).getViewport().getView();
	}

	@Test
	public void doubleClickOpensEachFileByTypeAndFoldersNothing() throws Exception {
		// An XML comment is added inside the last folder of index.xml, giving a tenth row that
		// must open nothing.
		String copy = Sample.copy("index.xml", "</folder>\n</project>", "<!-- notes --></folder>\n</project>");
		WebInterface wi = Sample.start(copy);
		List<Component> opened = doubleClickEveryRow(wi);
		// Model, library.ccd, Diagrams, three diagrams, Documents, library.txt, manual.pdf, a comment
		assertEquals(10, opened.size());
		assertNull(opened.get(0));
		assertTrue(viewOf(opened.get(1)) instanceof CCDTree);
		assertNull(opened.get(2));
		assertTrue(opened.get(3) instanceof DiagramScrollPane);
		assertTrue(opened.get(4) instanceof DiagramScrollPane);
		assertTrue(opened.get(5) instanceof DiagramScrollPane);
		assertNull(opened.get(6));
		assertTrue(opened.get(7) instanceof TextPanel);
		// The PDF tab's view is a panel holding its pages.
		assertTrue(viewOf(opened.get(8)) instanceof JPanel);
		assertNull(opened.get(9));

		FileTree tree = wi.fileBrowser.getTree();
		Node folder = (Node) tree.getPathForRow(0).getLastPathComponent();
		Node diagram = (Node) tree.getPathForRow(3).getLastPathComponent();
		assertEquals("Model", Sample.cell(tree, folder, false).getText());
		JLabel diagramCell = Sample.cell(tree, diagram, true);
		assertEquals("library.ccd_diagram", diagramCell.getText());
		// A diagram leaf gets its own icon instead of the look and feel's default leaf icon.
		assertTrue(diagramCell.getIcon() != UIManager.getIcon("Tree.leafIcon"));
	}

	@Test
	public void pdfOpensInATabShowingItsPages() throws Exception {
		WebInterface wi = Sample.start(Sample.PATH);
		Component pdf = wi.openFile(URI.create("sample/documents/manual.pdf"), FileBrowser.FileType.PDF, "manual.pdf");
		Container pages = (Container) viewOf(pdf);
		// The sample PDF renders as one label with an image icon. "& 0xff" reads the blue channel,
		// and more than 100 dark pixels in the top quarter shows the page was drawn rather than
		// left blank.
		assertEquals(1, pages.getComponentCount());
		BufferedImage page = (BufferedImage) ((ImageIcon) ((JLabel) pages.getComponent(0)).getIcon()).getImage();
		int dark = 0;
		for (int x = 0; x < page.getWidth(); x++) {
			for (int y = 0; y < page.getHeight() / 4; y++) {
				dark += (page.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
			}
		}
		assertTrue(dark > 100);
	}

	@Test
	public void tabsOpenOnceCloseAndFollowTheToolbarAndFullView() throws Exception {
		WebInterface wi = Sample.start(Sample.PATH);
		List<Component> opened = doubleClickEveryRow(wi);
		int tabs = wi.tabPane.getTabCount();
		// The unmodified sample opens six tabs: the model, three diagrams, the text and the PDF;
		// the last one opened, the PDF, stays selected.
		assertEquals(6, tabs);
		JButton fullView = Sample.find(wi.toolBar, JButton.class, "Full View");
		assertTrue(fullView.isEnabled());
		// The selected PDF has no tools; a diagram brings its own.
		assertNull(Sample.find(wi.toolBar, JButton.class, "Zoom In"));
		// Opening an already open diagram under another title returns its existing component,
		// selects that tab without adding one, and its tools join the toolbar.
		Component diagram = wi.openFile(URI.create("sample/library.ccd_diagram"), FileBrowser.FileType.DIAGRAM, "again");
		assertSame(opened.get(3), diagram);
		assertEquals(tabs, wi.tabPane.getTabCount());
		assertSame(diagram, wi.tabPane.getSelectedComponent());
		assertNotNull(Sample.find(wi.toolBar, JButton.class, "Zoom In"));

		// The index is saved so the test can check that Normal View puts the diagram back at the
		// same tab position.
		int index = wi.tabPane.getSelectedIndex();
		Sample.press(fullView);
		// Full view moves the diagram out of the tab pane straight into the panel, which drops one
		// tab. The toolbar swaps Full View for Normal View but keeps the diagram's tools.
		assertSame(wi.getPanel(), diagram.getParent());
		assertEquals(tabs - 1, wi.tabPane.getTabCount());
		JButton normalView = Sample.find(wi.toolBar, JButton.class, "Normal View");
		assertTrue(normalView.isEnabled());
		assertNotNull(Sample.find(wi.toolBar, JButton.class, "Zoom In"));
		Sample.press(normalView);
		assertSame(diagram, wi.tabPane.getComponentAt(index));
		assertSame(diagram, wi.tabPane.getSelectedComponent());
		// Every tab, including the restored one, has a custom tab component, labelled with the
		// file name rather than the "again" title.
		for (int i = 0; i < tabs; i++) {
			assertNotNull(wi.tabPane.getTabComponentAt(i));
		}
		assertNotNull(Sample.find((Container) wi.tabPane.getTabComponentAt(index), JLabel.class, "library.ccd_diagram"));

		Sample.press(Sample.find((Container) wi.tabPane.getTabComponentAt(index), JButton.class, "x"));
		assertEquals(tabs - 1, wi.tabPane.getTabCount());
		assertTrue(wi.tabPane.indexOfComponent(diagram) < 0);
		// Closing from the last tab to the first keeps each remaining index valid while tabs are
		// removed.
		for (int i = wi.tabPane.getTabCount() - 1; i >= 0; i--) {
			Sample.press(Sample.find((Container) wi.tabPane.getTabComponentAt(i), JButton.class, "x"));
		}
		// With no tabs open, Full View is disabled and toggleFullView leaves the split layout in
		// place. A closed diagram opens again as a new component.
		assertTrue(!fullView.isEnabled());
		Sample.onEdt(wi::toggleFullView);
		assertTrue(((BorderLayout) wi.getPanel().getLayout()).getLayoutComponent(BorderLayout.CENTER) instanceof JSplitPane);
		assertTrue(wi.openFile(URI.create("sample/library.ccd_diagram"), FileBrowser.FileType.DIAGRAM, "d") != diagram);
	}
}
