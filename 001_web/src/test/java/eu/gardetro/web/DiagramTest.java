/*
 * Opens the sample diagram in a tab before each test and checks its shapes, arrow routing, zoom,
 * filters, commands, dragging, mouse buttons and the JGraphX view. arrowPixels paints only the
 * connectors into an image and counts their pixels, so tests can check where arrows run, their
 * colour and whether they are faded. Connector.connectorsVisible is static, so close sets it back
 * to true; otherwise a test that hides arrows would leave them hidden for the next test.
 */
package eu.gardetro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import eu.gardetro.web.ccddiagram.CCDDiagram;
import eu.gardetro.web.ccddiagram.DiagramScrollPane;
import eu.gardetro.web.ccddiagram.connector.Connector;
import eu.gardetro.web.ccddiagram.shape.Shape;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.jgraphx.ShapeX;

import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DiagramTest {

	private WebInterface wi;
	private DiagramScrollPane pane;
	private CCDDiagram diagram;

	@Before
	public void open() throws Exception {
		wi = Sample.start(Sample.PATH);
		pane = openDiagram();
		diagram = pane.diagram;
	}

	@After
	public void close() {
		Connector.connectorsVisible = true;
		Sample.close();
	}

	private DiagramScrollPane openDiagram() throws Exception {
		DiagramScrollPane p = (DiagramScrollPane) wi.openFile(URI.create("sample/library.ccd_diagram"),
				FileBrowser.FileType.DIAGRAM, "library.ccd_diagram");
		// The tool is fetched again on each pass because it may not exist yet. An enabled Reroute
		// Arrows button, awaited for up to about five seconds, is taken as the sign that the
		// diagram is ready.
		JButton reroute = tool("Reroute Arrows");
		Thread.sleep(200);
		for (int i = 0; i < 100 && (reroute == null || !reroute.isEnabled()); i++) {
			Thread.sleep(50);
			reroute = tool("Reroute Arrows");
		}
		return p;
	}

	private JButton tool(String text) {
		return Sample.find(wi.toolBar, JButton.class, text);
	}

	/**
	 * Returns the child shape with this id, or null when there is none.
	 */
	private static Shape shape(CCDDiagram d, String id) {
		for (Component c : d.getComponents()) {
			if (c instanceof Shape && ((Shape) c).hasId(id)) {
				return (Shape) c;
			}
		}
		return null;
	}

	/**
	 * Draws the connectors alone and counts the pixels inside r drawn in color, or in any colour for
	 * null, at least as opaque as alpha.
	 */
	private int arrowPixels(Rectangle r, Color color, int alpha) {
		// Connectors cover the whole diagram panel from its origin, so painting them into an image
		// of the panel's size keeps their pixel positions.
		BufferedImage image = new BufferedImage(diagram.getWidth(), diagram.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		for (Component c : diagram.getComponents()) {
			if (c instanceof Connector) {
				c.paint(g);
			}
		}
		g.dispose();
		int count = 0;
		for (int x = r.x; x < r.x + r.width; x++) {
			for (int y = r.y; y < r.y + r.height; y++) {
				int rgb = image.getRGB(x, y);
				// Alpha is the top byte, while colour is compared on the low 24 bits only. A red
				// arrow faded by the 0.25 composite, about alpha 64, still counts at threshold 1
				// but not at 128.
				if ((rgb >>> 24) >= alpha && (color == null || (rgb & 0xffffff) == (color.getRGB() & 0xffffff))) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void diagramShowsShapesAndArrowsRoutedRoundOtherShapes() {
		int shapes = 0, connectors = 0;
		for (Component c : diagram.getComponents()) {
			shapes += c instanceof Shape ? 1 : 0;
			connectors += c instanceof Connector ? 1 : 0;
		}
		// The sample diagram has six shapes joined by four arrows.
		assertEquals(6, shapes);
		assertEquals(4, connectors);
		Shape loan = shape(diagram, "s_loan");
		assertEquals(new Point(520, 255), loan.getLocation());
		Rectangle inside = loan.getBounds();
		// The rectangle is shrunk 3 pixels on each side, so antialiased arrow ends touching Loan's
		// border are not counted. Arrows end at a shape's edge, so none should reach inside it.
		inside.grow(-3, -3);
		Rectangle all = new Rectangle(0, 0, diagram.getWidth(), diagram.getHeight());
		// The Book to Shelf arrow passes Loan's row without crossing it.
		assertEquals(0, arrowPixels(inside, null, 1));
		// Some arrow pixels must lie in the band at x 620 to 719 and y 240 to 319.
		assertTrue(arrowPixels(new Rectangle(620, 240, 100, 80), null, 1) > 0);
		// Known-by arrows are red.
		assertTrue(arrowPixels(all, Color.RED, 1) > 20);

		Connector.connectorsVisible = false;
		// With the flag off, paintComponent returns before drawing, so no pixel is set anywhere.
		assertEquals(0, arrowPixels(all, null, 1));
	}

	@Test
	public void zoomScalesShapesWithinFiveToFourHundredPercent() {
		Shape book = shape(diagram, "s_book");
		int width = book.getWidth();
		JSpinner spinner = (JSpinner) diagram.getTools()[2];
		Sample.press(tool("Zoom In"));
		// One Zoom In step goes from 1.0 to 1.05. The shapes scale with rounding, so an x of 300
		// becomes (int)(315 + 0.5) = 315.
		assertEquals(1.05, diagram.getZoom(), 1e-9);
		assertEquals(1.05, (Double) spinner.getValue(), 1e-9);
		assertEquals((int) (width * 1.05 + 0.5), book.getWidth());
		assertEquals((int) (300 * 1.05 + 0.5), book.getX());
		// A Ctrl wheel step with rotation 1 zooms back out to 1.0.
		pane.dispatchEvent(new MouseWheelEvent(pane, MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK, 5, 5, 0,
				false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertEquals(1.0, diagram.getZoom(), 1e-9);
		Sample.press(tool("Zoom Out"));
		assertEquals(0.95, diagram.getZoom(), 1e-9);
		// Spinner values outside the range are clamped: 10 gives 4.0 and 0.01 gives 0.05.
		spinner.setValue(10.0);
		assertEquals(4.0, diagram.getZoom(), 1e-9);
		spinner.setValue(0.01);
		assertEquals(0.05, diagram.getZoom(), 1e-9);
		Sample.press(tool("Reset Zoom"));
		assertEquals(width, book.getWidth());
	}

	@Test
	public void filtersFadeShapesNeitherSelectedNorJoined() {
		@SuppressWarnings("unchecked")
		JComboBox<CCDDiagram.Filter> filter = (JComboBox<CCDDiagram.Filter>) diagram.getTools()[5];
		Shape book = shape(diagram, "s_book"), librarian = shape(diagram, "s_librarian"), member = shape(diagram, "s_member");
		// A left click selects Book. Under the starting filter, unselected Member still stays
		// solid.
		Sample.click(book, 5, 5, MouseEvent.BUTTON1, 1, 0);
		assertTrue(book.isSelected());
		assertTrue(member.isSolid());
		Rectangle all = new Rectangle(0, 0, diagram.getWidth(), diagram.getHeight());
		// STRICT keeps only selected shapes solid, so Librarian fades. Its red arrow to Book is
		// therefore drawn at low alpha, under 128.
		filter.setSelectedItem(CCDDiagram.Filter.STRICT);
		assertTrue(book.isSolid());
		assertFalse(librarian.isSolid());
		// The known-by arrow from the faded Librarian to Book is drawn, but faded.
		assertTrue(arrowPixels(all, Color.RED, 1) > 20);
		assertEquals(0, arrowPixels(all, Color.RED, 128));
		// Under LAZY, shapes joined to a selected shape count as connected and stay solid.
		// Librarian is now solid and Member is not, and with both ends solid the red arrow is
		// drawn fully opaque.
		filter.setSelectedItem(CCDDiagram.Filter.LAZY);
		assertTrue(librarian.isSolid());
		assertFalse(member.isSolid());
		assertTrue(arrowPixels(all, Color.RED, 255) > 20);
		Sample.press(tool("Select All"));
		assertTrue(member.isSolid());
		Sample.press(tool("Deselect All"));
		// With nothing selected under LAZY, even Book fades.
		assertFalse(book.isSolid());
	}

	@Test
	public void runCommandSetsTheFilterAndSelectsTheNamedShapes() {
		// Shapes are named by their model elements' ids, so obj_book selects s_book. Loan, joined
		// to the selection, stays solid while Shelf fades.
		diagram.runCommand(new String[] {"show", "strict", "obj_loan", "obj_book"}, 1);
		assertEquals(CCDDiagram.Filter.STRICT, ((JComboBox<?>) diagram.getTools()[5]).getSelectedItem());
		assertTrue(shape(diagram, "s_book").isSelected());
		assertTrue(shape(diagram, "s_loan").isSolid());
		assertFalse(shape(diagram, "s_shelf").isSolid());
		// The second command replaces the earlier selection, so Book is no longer selected. Book
		// stays solid because it is joined to Shelf, while Loan fades.
		diagram.runCommand(new String[] {"lazy", "obj_shelf"}, 0);
		assertFalse(shape(diagram, "s_book").isSelected());
		assertTrue(shape(diagram, "s_book").isSolid());
		assertFalse(shape(diagram, "s_loan").isSolid());
	}

	@Test
	public void draggingMovesAShapeUntilReopenedAndTheBackgroundPans() throws Exception {
		Shape loan = shape(diagram, "s_loan");
		Sample.mouse(loan, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1, 1, 0);
		Sample.mouse(loan, MouseEvent.MOUSE_DRAGGED, 5, 105, MouseEvent.BUTTON1, 0, InputEvent.BUTTON1_DOWN_MASK);
		Sample.mouse(loan, MouseEvent.MOUSE_RELEASED, 5, 155, MouseEvent.BUTTON1, 1, 0);
		// The shape moves by the release offset of 150, from y 255 to 405, and DocumentManager
		// keeps the point under the shape's id.
		assertEquals(new Point(520, 405), loan.getLocation());
		assertEquals(new Point(520, 405), wi.documentManager.getPoint("s_loan"));

		wi.tabPane.removeComponent(pane);
		DiagramScrollPane reopened = openDiagram();
		assertNotSame(pane, reopened);
		// The reopened diagram is a new pane, yet Loan takes the point DocumentManager kept.
		assertEquals(new Point(520, 405), shape(reopened.diagram, "s_loan").getLocation());

		// The diagram is zoomed until it is larger than the viewport, so there is room to pan.
		Sample.press(tool("Zoom In"));
		for (int i = 0; i < 20; i++) {
			Sample.press(tool("Zoom In"));
		}
		Sample.mouse(reopened.getViewport(), MouseEvent.MOUSE_PRESSED, 300, 300, MouseEvent.BUTTON1, 1, 0);
		Sample.mouse(reopened.getViewport(), MouseEvent.MOUSE_DRAGGED, 200, 250, MouseEvent.BUTTON1, 0,
				InputEvent.BUTTON1_DOWN_MASK);
		// Dragging the background by -100, -50 moves the view position to 100, 50, opposite to the
		// mouse.
		assertEquals(new Point(100, 50), reopened.getViewport().getViewPosition());
	}

	@Test
	public void middleClickHidesArrowsAndRightClickHidesShapes() {
		// Each middle click flips the static connectorsVisible flag.
		Sample.click(pane.getViewport(), 5, 5, MouseEvent.BUTTON2, 1, 0);
		assertFalse(Connector.connectorsVisible);
		Sample.click(pane.getViewport(), 5, 5, MouseEvent.BUTTON2, 1, 0);
		assertTrue(Connector.connectorsVisible);
		Sample.click(pane.getViewport(), 5, 5, MouseEvent.BUTTON3, 1, 0);
		assertFalse(diagram.shapesVis);
	}

	@Test
	public void ctrlRightClickOpensTheDiagramInJGraphX() throws Exception {
		// A Ctrl right click opens a frame titled DiagramX whose content pane is the
		// mxGraphComponent. shapesVis stays true, so this click does not hide the shapes the way a
		// plain right click does.
		Sample.click(pane.getViewport(), 5, 5, MouseEvent.BUTTON3, 1, InputEvent.CTRL_DOWN_MASK);
		Sample.flush();
		mxGraphComponent component = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && f.getTitle().equals("DiagramX")) {
				component = (mxGraphComponent) ((javax.swing.JFrame) f).getContentPane();
			}
		}
		mxGraph graph = component.getGraph();
		Object[] vertices = graph.getChildVertices(graph.getDefaultParent());
		assertEquals(6, vertices.length);
		assertEquals(4, graph.getChildEdges(graph.getDefaultParent()).length);
		assertTrue(diagram.shapesVis);

		ShapeX loan = null, member = null;
		for (Object v : vertices) {
			// The JGraphX vertices are ShapeX objects, matched here by their xmiId.
			loan = "s_loan".equals(((ShapeX) v).xmiId) ? (ShapeX) v : loan;
			member = "s_member".equals(((ShapeX) v).xmiId) ? (ShapeX) v : member;
		}
		// The point 525, 260 lies just inside Loan, which stands at 520, 255. Selecting it gives
		// its style the _SELECTED suffix.
		Sample.click(component.getGraphControl(), 525, 260, MouseEvent.BUTTON1, 1, 0);
		assertTrue(loan.isSelected());
		assertTrue(loan.getStyle().endsWith("_SELECTED"));
		// A middle click hides Member, whose style then ends in _HIDDEN.
		Sample.click(component.getGraphControl(), 5, 5, MouseEvent.BUTTON2, 1, 0);
		assertTrue(member.getStyle().endsWith("_HIDDEN"));
		// Book is shown beside the selected Loan, so its arrow to the hidden Shelf is shown too.
		assertTrue(graph.getModel().isVisible(((mxGraphModel) graph.getModel()).getCell("e_on")));
		// A Ctrl wheel step with rotation -1 zooms the graph in, so the view scale rises above 1.
		component.dispatchEvent(new MouseWheelEvent(component, MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK,
				5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		assertTrue(graph.getView().getScale() > 1);
	}
}
