package eu.gardetro.web.jgraphx;

import com.mxgraph.model.mxGeometry;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@link ActorObjectShapeX} class represents shapes used for graphical
 * objects (including actors).
 */
public class ActorObjectShapeX extends ShapeX {

	private static final long serialVersionUID = 1L;

	private int width;
	private int height;

	/**
	 * Constructs an {@link ActorObjectShapeX} object.
	 *
	 * @param diagram Reference to the diagram in which this object will be shown.
	 * @param id      The identifier of the shape.
	 * @param icon    Type of icon for the shape.
	 * @param root    Root node of the current file.
	 * @param node    Graphical object node.
	 * @param x       The x coordinate of the top left corner of the shape.
	 * @param y       The y coordinate of the top left corner of the shape.
	 */
	public ActorObjectShapeX(DiagramX diagram, String id, int icon, Node root, Node node, int x, int y) {
		super(id, diagram);

		StringX name = new StringX(node.getAttributes().getNamedItem("name").getNodeValue());
		// Attributes must be collected first, because their count and widths drive the shape size.
		List<StringX> attributes = addAttributes(node.getChildNodes());

		// Add shape geometry
		setGeometry(calculateDimensions(name, attributes, x, y));

		// Add style
		style(diagram.style(DiagramX.ROUND_SHAPE));

		// Set as a vertex
		setVertex(true);

		// Add icon
		ShapeX cell = new ShapeX(id, diagram);
		cell.setGeometry(new mxGeometry(5.0, 5.0, 16.0, 16.0));
		cell.style(diagram.style(icon));
		cell.setVertex(true);
		cell.setConnectable(false);
		insert(cell);

		// Add name
		cell = new ShapeX(id, diagram);
		cell.setValue(name.string);
		// The name starts at x=23: icon at 5 plus 16 wide plus a 2-pixel gap.
		cell.setGeometry(new mxGeometry(23.0, 15.0, name.width, 0));
		cell.style(diagram.style(DiagramX.TEXT_CELL));
		cell.setVertex(true);
		cell.setConnectable(false);
		insert(cell);

		ShapeX attributeCell = new ShapeX(id, diagram);
		// An empty attribute box is still drawn, 11 pixels tall. Otherwise it is 40 per attribute
		// plus 2.
		if (attributes.isEmpty()) {
			attributeCell.setGeometry(new mxGeometry(5.0, 26.0, width - 10, 11));
		} else {
			attributeCell.setGeometry(new mxGeometry(5.0, 26.0, width - 10, attributes.size() * 40 + 2));
		}
		attributeCell.style(diagram.style(DiagramX.RECT_CELL));
		attributeCell.setVertex(true);
		attributeCell.setConnectable(false);
		insert(attributeCell);

		// Starting at -38 puts the first row at y=2 inside the box. Rows follow every 40 pixels
		// (2, 42, 82), and each is 39 tall, leaving a 1-pixel gap.
		int ay = -38;
		for (StringX attribute : attributes) {
			ay += 40;

			cell = new ShapeX(id, diagram);
			// Rows are nested in the attribute box, so the 5-pixel offset is relative to that box.
			cell.setGeometry(new mxGeometry(5.0, ay, width - 20, 39));
			cell.style(diagram.style(DiagramX.RECT_CELL));
			cell.setConnectable(false);
			cell.setVertex(true);

			ShapeX subCell = new ShapeX(id, diagram);
			subCell.setGeometry(new mxGeometry(0.0, 0.0, 16.0, 16.0));
			subCell.style(diagram.style(DiagramX.ATTRIBUTE_ICON));
			subCell.setVertex(true);
			subCell.setConnectable(false);
			cell.insert(subCell);

			subCell = new ShapeX(id, diagram);
			subCell.setValue(attribute.string);
			subCell.setGeometry(new mxGeometry(18.0, 10.0, attribute.width, 0));
			subCell.style(diagram.style(DiagramX.TEXT_CELL));
			subCell.setVertex(true);
			subCell.setConnectable(false);
			cell.insert(subCell);

			attributeCell.insert(cell);
		}
	}

	/**
	 * Add shape attributes.
	 *
	 * @param children The list of child nodes for the shape.
	 * @return The list of shape attributes.
	 */
	private List<StringX> addAttributes(NodeList children) {
		List<StringX> list = new ArrayList<StringX>();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only child elements named "attributes" count, and each must have a "name" attribute.
			if (child.getNodeName().equals("attributes")) {
				list.add(new StringX(child.getAttributes().getNamedItem("name").getNodeValue()));
			}
		}
		return list;
	}

	/**
	 * Calculate shape dimensions.
	 *
	 * @param name       The name of the graphical object.
	 * @param attributes The list of attributes for the graphical object.
	 * @param x          The x coordinate of the top left corner of the shape.
	 * @param y          The y coordinate of the top left corner of the shape.
	 * @return The shape dimensions.
	 */
	private mxGeometry calculateDimensions(StringX name, List<StringX> attributes, int x, int y) {
		// The name sets the minimum width. Each attribute adds 7 for its icon offset.
		int maxWidth = name.width;
		if (!attributes.isEmpty()) {
			for (StringX attribute : attributes) {
				maxWidth = Math.max(maxWidth, attribute.width + 7);
			}
			// Example: name 80 and one attribute 90 give maxWidth 97, width 127, height 73. With
			// no attributes the shape is name+28 by 42.
			width = maxWidth + 30;
			height = attributes.size() * 40 + 33;
		} else {
			width = maxWidth + 28;
			height = 42;
		}
		return new mxGeometry(x, y, width, height);
	}
}
