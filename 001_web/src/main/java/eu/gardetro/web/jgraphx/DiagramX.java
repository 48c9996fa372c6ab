package eu.gardetro.web.jgraphx;

import com.mxgraph.layout.mxParallelEdgeLayout;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxStylesheet;

import eu.gardetro.web.DocumentManager;
import eu.gardetro.web.WebInterface;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@link DiagramX} class represents the diagram view (i.e. the OCCD
 * diagram) in the user interface. It processes all the information from the GARDETRO
 * file and displays it in the form of a graph.
 */
public class DiagramX {

	/*
	 * Constants
	 */
	/**
	 * These values index both STYLE_KEYS and the array from initStyles. All three orders must
	 * match.
	 */
	public static final int ACTION_ICON = 0;
	public static final int ACTOR_ICON = 1;
	public static final int ATTRIBUTE_ICON = 2;
	public static final int CONDITION_ICON = 3;
	public static final int INSTANCE_ICON = 4;
	public static final int OBJECT_ICON = 5;
	public static final int NORMAL_SHAPE = 6;
	public static final int ROUND_SHAPE = 7;
	public static final int TEXT_CELL = 8;
	public static final int RECT_CELL = 9;
	public static final int NORMAL_ARROW = 10;
	public static final int IS_A_ARROW = 11;
	public static final int KNOWN_BY_ARROW = 12;

	/** A list of all the styles used in a diagram. */
	private static final String[] STYLE_KEYS = new String[] { "ActionIcon", "ActorIcon", "AttributeIcon",
			"ConditionIcon",
			"InstanceIcon", "ObjectIcon", "NormalShape", "RoundShape", "TextCell", "RectCell", "NormalArrow",
			"IsAArrow", "KnownByArrow" };

	/**
	 * STYLE_KEYS must be declared above this field: initStyles reads its length during static
	 * initialisation.
	 */
	private static final HashMap<String, Object>[] STYLE_MAPS = initStyles();

	private WebInterface webInterface;

	private JFrame frame = new JFrame("DiagramX");

	private Node root;

	// Flag for showing edge labels and edge styles or not.
	private boolean decorated;

	private mxGraph graph = new mxGraph();
	private mxIGraphModel graphModel;
	private mxGraphComponent graphComponent;
	mxStylesheet styles;

	/**
	 * Both maps are keyed by xmi:id. addEdge looks an endpoint up in vertexes first, then in
	 * edges.
	 */
	private HashMap<String, ShapeX> vertexes = new HashMap<String, ShapeX>();
	private HashMap<String, ConnectorX> edges = new HashMap<String, ConnectorX>();

	/**
	 * A boolean to indicate whether filtering is active or not (toggled by middle-clicking).
	 */
	private boolean filter = false;

	/**
	 * Constructs a {@link DiagramX} object.
	 *
	 * @param uri             URI of the GARDETRO file to read the information from.
	 * @param webInterface    The user interface class.
	 * @param decorated		  A flag to indicate whether to show edge labels and edge styles or not in the diagram.
	 */
	public DiagramX(URI uri, WebInterface webInterface, boolean decorated) {

		// Updates the web interface and decorated fields.
		this.webInterface = webInterface;
		this.decorated = decorated;

		// Sets the close operation (pressing the X button on the top right).
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Disables dangling edges and negative coordinates.
		graph.setAllowDanglingEdges(false);
		graph.setAllowNegativeCoordinates(false);

		// Disable disconnect operation on move and cell editing and resizing.
		graph.setDisconnectOnMove(false);
		graph.setCellsEditable(false);
		graph.setCellsResizable(false);

		// Get a JGraphX style sheet, then create and register new styles based on the STYLE_KEYS.
		styles = graph.getStylesheet();
		for (int i = 0; i < STYLE_KEYS.length; i++) {
			String key = STYLE_KEYS[i];
			HashMap<String, Object> value = STYLE_MAPS[i];
			// The copies let the hidden and selected variants change without touching the base map
			// registered below.
			HashMap<String, Object> hValue = (HashMap<String, Object>) value.clone();
			HashMap<String, Object> sValue = (HashMap<String, Object>) value.clone();
			// Create and register a new normal style.
			styles.putCellStyle(key, value);
			// Create and register a new hidden style.
			if (!value.containsKey(mxConstants.STYLE_NOLABEL)) {
				hValue.put(mxConstants.STYLE_TEXT_OPACITY, 20);
			} else {
				hValue.put(mxConstants.STYLE_OPACITY, 20);
			}
			// Variants are registered under the base key plus a "_HIDDEN" or "_SELECTED" suffix.
			styles.putCellStyle(key + "_HIDDEN", hValue);
			// Create and register a new selected style.
			sValue.put(mxConstants.STYLE_STROKECOLOR, mxUtils.getHexColorString(Color.BLUE));
			sValue.put(mxConstants.STYLE_FONTCOLOR, mxUtils.getHexColorString(Color.BLUE));
			styles.putCellStyle(key + "_SELECTED", sValue);
		}

		// Get the root node from the GARDETRO file.
		root = webInterface.documentManager.openDocument(uri).getFirstChild();

		// Get the list of child nodes.
		NodeList nodes = root.getChildNodes();

		graphModel = graph.getModel();
		// All cells are inserted in one batched model change. endUpdate must follow every
		// beginUpdate.
		graphModel.beginUpdate();

		// For every item in the list of child nodes, check if it is:
		// 1. A shape element (i.e. vertex).
		// 2. An edge element (i.e. connector between shapes).
		// and call the appropriate method to process them.
		Node node;
		// Document order matters here. An edge can only refer to vertexes and edges already added,
		// otherwise addEdge fails on a null connector.
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeName().equals("children")) {
				addVertex(node);
			} else if (node.getNodeName().equals("edges")) {
				addEdge(node);
			}
		}
		graphModel.endUpdate();

		// Creates the parallel edge layout to avoid edges overlapping.
		mxParallelEdgeLayout layout = new mxParallelEdgeLayout(graph, 40);
		layout.execute(graph.getDefaultParent());

		// Create a graph component, set its background color and enable panning.
		graphComponent = new mxGraphComponent(graph);
		graphComponent.getViewport().setBackground(Color.WHITE);
		graphComponent.setPanning(true);

		// Disable folding.
		graphComponent.setFoldingEnabled(false);

		// Adding a mouse listener on the graph components for the "handle" mouse clicks.
		graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {

				// The middle button toggles filtering in the diagram, so by pressing it,
				// the filtering is toggled and an update on which icons are shown is initiated.
				if (e.getButton() == MouseEvent.BUTTON2) {
					filter = !filter;
					updateFilter();

				}

				// Any other mouse click toggles the selection of the clicked shape.
				else {

					// Get the cell that the mouse click occurred.
					Object o = graphComponent.getCellAt(e.getX(), e.getY());

					// Clicks can land on a text or icon child cell. These share the parent's id,
					// so the lookup below returns the top-level shape. A click on empty space
					// gives null and is ignored.
					if (o instanceof ShapeX) {
						ShapeX cell = (ShapeX) o;

						// Get this cell from the vertexes of the diagram.
						cell = vertexes.get(cell.xmiId);

						// Toggles the selection of this cell and initiates an update
						// on which icons are shown in the diagram.
						cell.toggleSelected(graphModel);
						updateFilter();
					}
				}
			}
		});

		// Adds a mouse wheel listener on the graph component for the zoom functionality.
		graphComponent.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {

				// Checks if CTRL button is pressed.
				if (e.isControlDown()) {

					// Zoom in.
					if (e.getWheelRotation() < 0) {
						graphComponent.zoomIn();
					}

					// Zoom out.
					else {
						graphComponent.zoomOut();
					}
				}
			}
		});

		frame.setContentPane(graphComponent);

		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);

		// Showing the frame is deferred to the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				frame.setVisible(true);
			}
		});

	}

	/**
	 * Initiates an update on which icons to be shown for all the vertexes and edges in the diagram.
	 */
	private void updateFilter() {

		// First pass over all vertexes and edges.
		Iterator<Map.Entry<String, ShapeX>> vi = vertexes.entrySet().iterator();
		// The first vertex pass runs with true, then edges are refreshed from its result. The
		// second vertex pass (false) then sees the updated edges, and edges are refreshed again to
		// match the final vertex state.
		while (vi.hasNext()) {
			(vi.next()).getValue().filter(graphModel, true);
		}
		Iterator<Map.Entry<String, ConnectorX>> ei = edges.entrySet().iterator();
		while (ei.hasNext()) {
			(ei.next()).getValue().filter(graphModel);
		}

		// Second pass over all vertexes.
		vi = vertexes.entrySet().iterator();
		while (vi.hasNext()) {
			(vi.next()).getValue().filter(graphModel, false);
		}

		// Updates the visibility of all the edges again.
		ei = edges.entrySet().iterator();
		while (ei.hasNext()) {
			(ei.next()).getValue().filter(graphModel);
		}
	}

	/**
	 * Gets style string for the specified integer constant.
	 *
	 * @param i				Type of constant to be converted into string.
	 * @return The style name.
	 */
	public String style(int i) {
		// i must be one of the constants 0 to 12, or this throws ArrayIndexOutOfBoundsException.
		return STYLE_KEYS[i];
	}

	/**
	 * Checks whether filtering is active in the diagram.
	 *
	 * @return "true" if filtering is active, "false" otherwise.
	 */
	public boolean hasFilter() {
		return filter;
	}

	/**
	 * Initialise style for the diagram.
	 *
	 * @return A table that contains the styles used in the diagram.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object>[] initStyles() {
		// Java cannot create a generic array, hence the raw array and the unchecked warning.
		HashMap<String, Object>[] maps = new HashMap[STYLE_KEYS.length];
		HashMap<String, Object> style;

		// Each block fills the next slot, so block order must follow STYLE_KEYS.
		int i = 0;
		// Style for: Action icon shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_NOLABEL, true);
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
		style.put(mxConstants.STYLE_IMAGE, "/res/32/Action.png");
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Actor icon shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_NOLABEL, true);
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
		style.put(mxConstants.STYLE_IMAGE, "/res/32/Actor.png");
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Attribute icon shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_NOLABEL, true);
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
		style.put(mxConstants.STYLE_IMAGE, "/res/32/Attribute.png");
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Condition icon shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_NOLABEL, true);
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
		style.put(mxConstants.STYLE_IMAGE, "/res/32/Condition.png");
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Instance icon shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_NOLABEL, true);
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
		style.put(mxConstants.STYLE_IMAGE, "/res/32/Instance.png");
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Object icon shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_NOLABEL, true);
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
		style.put(mxConstants.STYLE_IMAGE, "/res/32/Object.png");
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Normal shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_FONTCOLOR, mxUtils.getHexColorString(Color.BLACK));
		style.put(mxConstants.STYLE_FILLCOLOR, mxUtils.getHexColorString(Color.WHITE));
		style.put(mxConstants.STYLE_STROKECOLOR, mxUtils.getHexColorString(Color.GRAY));
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_RECTANGLE);
		style.put(mxConstants.STYLE_PERIMETER, mxConstants.PERIMETER_RECTANGLE);
		style.put(mxConstants.STYLE_NOLABEL, true);
		maps[i++] = style;
		// Style for: Rounded shape.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_ROUNDED, true);
		style.put(mxConstants.STYLE_FONTCOLOR, mxUtils.getHexColorString(Color.BLACK));
		style.put(mxConstants.STYLE_FILLCOLOR, mxUtils.getHexColorString(Color.WHITE));
		style.put(mxConstants.STYLE_STROKECOLOR, mxUtils.getHexColorString(Color.GRAY));
		style.put(mxConstants.STYLE_NOLABEL, true);
		maps[i++] = style;
		// Style for: Text cell.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_FONTCOLOR, mxUtils.getHexColorString(Color.BLACK));
		style.put(mxConstants.STYLE_FONTSIZE, 12);
		// Opacity 0 hides the cell body so only its label shows.
		style.put(mxConstants.STYLE_OPACITY, 0);
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Rectangular cell.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_FILLCOLOR, mxUtils.getHexColorString(Color.WHITE));
		style.put(mxConstants.STYLE_STROKECOLOR, mxUtils.getHexColorString(Color.GRAY));
		style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_RECTANGLE);
		style.put(mxConstants.STYLE_PERIMETER, mxConstants.PERIMETER_RECTANGLE);
		style.put(mxConstants.STYLE_NOLABEL, true);
		style.put(mxConstants.STYLE_MOVABLE, false);
		maps[i++] = style;
		// Style for: Normal arrow.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_STROKECOLOR, mxUtils.getHexColorString(Color.GRAY));
		style.put(mxConstants.STYLE_FONTCOLOR, mxUtils.getHexColorString(Color.BLACK));
		style.put(mxConstants.STYLE_MOVABLE, false);
		// Unlike the normal arrow, the is-a and known-by arrows do not set the movable flag.
		maps[i++] = style;
		style = new HashMap<String, Object>();
		// Style for: Is-a arrow.
		style.put(mxConstants.STYLE_STROKECOLOR, mxUtils.getHexColorString(Color.GRAY));
		style.put(mxConstants.STYLE_DASHED, true);
		style.put(mxConstants.STYLE_FONTCOLOR, mxUtils.getHexColorString(Color.BLACK));
		maps[i++] = style;
		// Style for: Known-by arrow.
		style = new HashMap<String, Object>();
		style.put(mxConstants.STYLE_STROKECOLOR, mxUtils.getHexColorString(Color.RED));
		style.put(mxConstants.STYLE_DASHED, true);
		style.put(mxConstants.STYLE_FONTCOLOR, mxUtils.getHexColorString(Color.BLACK));
		maps[i++] = style;

		return maps;
	}

	/**
	 * Processes and displays shapes (i.e. vertexes) in the diagram.
	 *
	 * @param node            A shape node to be displayed.
	 */
	private void addVertex(Node node) {
		// Every shape element needs an xmi:id. It becomes the cell id and the vertexes key.
		String id = node.getAttributes().getNamedItem("xmi:id").getNodeValue();
		String type = null;
		String href = null;
		int x = 0;
		int y = 0;
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			NamedNodeMap map = n.getAttributes();
			String nodeName = n.getNodeName();
			// Without an "element" child, href stays null and the split below throws. Without a
			// layoutConstraint, the shape is placed at 0,0.
			if (nodeName.equals("element")) {
				type = map.getNamedItem("xmi:type").getNodeValue();
				href = map.getNamedItem("href").getNodeValue();
			} else if (nodeName.equals("layoutConstraint")) {
				x = Integer.parseInt(map.getNamedItem("x").getNodeValue());
				y = Integer.parseInt(map.getNamedItem("y").getNodeValue());
			}
		}
		// href has the form "relative path#id". Without a '#', ref[1] throws.
		String[] ref = href.split("#");
		Node r = webInterface.documentManager.getRootByRelativePath(ref[0]);
		Node n = DocumentManager.findNodeById(r, ref[1]);
		ShapeX cell;
		if (type.equals("org.gardetro.ccd:Actor")) {
			cell = new ActorObjectShapeX(this, id, ACTOR_ICON, r, n, x, y);
		} else if (type.equals("org.gardetro.ccd:Object")) {
			cell = new ActorObjectShapeX(this, id, OBJECT_ICON, r, n, x, y);
		} else if (type.equals("org.gardetro.ccd:Action")) {
			cell = new ActionConditionShapeX(this, true, id, r, n, x, y);
		} else if (type.equals("org.gardetro.ccd:Condition")) {
			cell = new ActionConditionShapeX(this, false, id, r, n, x, y);
		} else if (type.equals("org.gardetro.ccd:Instance")) {
			cell = new InstanceShapeX(this, id, r, n, x, y);
		} else {
			System.err.println("Unknown shape type: " + type);
			return;
		}
		graph.addCell(cell);
		vertexes.put(id, cell);
	}

	/**
	 * Processes and displays edges (i.e. connectors between shapes) in the diagram.
	 *
	 * @param node			  An edge node to be displayed.
	 */
	private void addEdge(Node node) {
		NamedNodeMap map = node.getAttributes();
		String id = node.getAttributes().getNamedItem("xmi:id").getNodeValue();
		String sourceId = map.getNamedItem("source").getNodeValue();
		String targetId = map.getNamedItem("target").getNodeValue();
		// A null result (the id is not a vertex) fails the instanceof test and falls through to
		// the edge lookup.
		mxCell source = vertexes.get(sourceId);
		mxCell target = vertexes.get(targetId);
		Hideable hSource;
		Hideable hTarget;
		if (source instanceof ShapeX) {
			hSource = (Hideable) source;
		} else {
			ConnectorX connector = edges.get(sourceId);
			source = connector.edge;
			hSource = connector;
		}
		if (target instanceof ShapeX) {
			hTarget = (Hideable) target;
		} else {
			ConnectorX connector = edges.get(targetId);
			target = connector.edge;
			hTarget = connector;
		}
		String type = map.getNamedItem("xmi:type").getNodeValue();
		String[] bendpoints = null;
		String[] href = null;
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			map = n.getAttributes();
			String nodeName = n.getNodeName();
			if (nodeName.equals("bendpoints")) {
				bendpoints = map.getNamedItem("points").getNodeValue().split("\\$");
			} else if (nodeName.equals("element")) {
				// An edge element may lack href. The label is then chosen from the edge type.
				Node hrefNode = map.getNamedItem("href");
				if (hrefNode != null) {
					href = hrefNode.getNodeValue().split("#");
				}
			}
		}

		// Creates an edge for the graph.
		String style;
		String text;

		if (decorated) {
			if (href != null) {
				root = webInterface.documentManager.getRootByRelativePath(href[0]);
				node = DocumentManager.findNodeById(root, href[1]);
				text = node.getAttributes().getNamedItem("name").getNodeValue();
				style = style(NORMAL_ARROW);
			} else if (type.equals("notation:Connector")) {
				text = "is-a";
				style = style(IS_A_ARROW);
			} else {
				text = "known-by";
				style = style(KNOWN_BY_ARROW);
			}
		} else {
			style = style(NORMAL_ARROW);
			text = "";
		}
		
		// The source or target may be another edge's cell rather than a vertex.
		mxCell cell = (mxCell) graph.insertEdge(graph.getDefaultParent(), id, text, source, target, style);
		// Registering the edge here lets later edges use it as an endpoint.
		edges.put(id, new ConnectorX(cell, this, hSource, hTarget));
	}
}
