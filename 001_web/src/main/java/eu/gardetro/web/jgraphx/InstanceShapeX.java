/*
 * Builds a connectable diagram vertex for an instance node: a box sized from the width of the
 * node's name, holding a 16×16 icon cell and a text label cell as non-connectable children that
 * share the parent's id.
 */
package eu.gardetro.web.jgraphx;

import com.mxgraph.model.mxGeometry;

import org.w3c.dom.Node;

public class InstanceShapeX extends ShapeX
{

	private static final long serialVersionUID = 1L;

	private int width;
	private int height;

	public InstanceShapeX(DiagramX d, String id, Node root, Node node, int x, int y)
	{
		super(id, d);

		StringX name = new StringX(node.getAttributes().getNamedItem("name").getNodeValue());

		setGeometry(calculateDimensions(name, x, y));
		style(d.style(DiagramX.NORMAL_SHAPE));
		setVertex(true);

		ShapeX icon = new ShapeX(id, d);
		icon.setGeometry(new mxGeometry(0, 21, 16, 16));
		icon.style(d.style(DiagramX.INSTANCE_ICON));
		icon.setVertex(true);
		icon.setConnectable(false);
		insert(icon);

		ShapeX label = new ShapeX(id, d);
		label.setValue(name.string);
		label.setGeometry(new mxGeometry(19, 30, name.width, 0));
		label.style(d.style(DiagramX.TEXT_CELL));
		label.setVertex(true);
		label.setConnectable(false);
		insert(label);

	}

	private mxGeometry calculateDimensions(StringX name, int x, int y)
	{
		// Box width is 8 + 14 of padding plus the measured name width, so a 50-pixel name gives
		// 72; height is fixed at 39.
		width = 8 + 14 + name.width;
		height = 25 + 14;

		return new mxGeometry(x, y, width, height);
	}

}
