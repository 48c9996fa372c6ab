package eu.gardetro.web.jgraphx;

import com.mxgraph.model.mxGeometry;

import eu.gardetro.web.DocumentManager;

import org.w3c.dom.Node;

/**
 * The {@link ActionConditionShapeX} class represents shapes used for
 * graphical actions and conditions.
 */
public class ActionConditionShapeX extends ShapeX {
	
	private static final long serialVersionUID = 1L;

	private int width;
	private int height;

	/**
	 * Constructs an {@link ActionConditionShapeX} object.
	 *
	 * @param diagram         Reference to the diagram in which this action will be
	 *                        shown.
	 * @param action          True if this object is an action and not a condition,
	 *                        false otherwise.
	 * @param id              The identifier of the shape.
	 * @param root            Root node of the current file.
	 * @param node            Action or condition node.
	 * @param x               The x coordinate of the top left corner of the shape.
	 * @param y               The y coordinate of the top left corner of the shape.
	 */
	public ActionConditionShapeX(DiagramX diagram, boolean action, String id, Node root, Node node, int x, int y) {
		super(id, diagram);

		// A missing "name" attribute makes getNamedItem return null, so the constructor fails with
		// a NullPointerException.
		StringX name = new StringX(node.getAttributes().getNamedItem("name").getNodeValue());
		// Only actions carry an actor label. Conditions get an empty one that is used only in the
		// width calculation and is never inserted as a cell.
		StringX actors = action ? new StringX("[" +
				DocumentManager.resolveIds(node.getAttributes().getNamedItem("actors"), root) +
				"]") : new StringX("");

		// Add shape geometry
		setGeometry(calculateDimensions(name, actors, x, y));

		// Add style
		style(diagram.style(DiagramX.NORMAL_SHAPE));

		// Set as a vertex
		setVertex(true);

		// Add name
		ShapeX cell = new ShapeX(id, diagram);
		cell.setValue(name.string);
		// The name starts at x=19, just right of the 16x16 icon at the origin. Height 0 leaves the
		// vertical size to the text style.
		cell.setGeometry(new mxGeometry(19.0, 9.0, name.width, 0));
		cell.style(diagram.style(DiagramX.TEXT_CELL));
		cell.setVertex(true);
		cell.setConnectable(false);
		insert(cell);

		// Add icon
		cell = new ShapeX(id, diagram);
		cell.setGeometry(new mxGeometry(0.0, 0.0, 16.0, 16.0));
		if (action) {
			cell.style(diagram.style(DiagramX.ACTION_ICON));

			ShapeX actorCell = new ShapeX(id, diagram);
			actorCell.setValue(actors.string);
			// The actor line sits at y=31, below the name and inside the fixed 40-pixel height.
			actorCell.setGeometry(new mxGeometry(0.0, 31.0, actors.width, 0));
			actorCell.style(diagram.style(DiagramX.TEXT_CELL));
			actorCell.setVertex(true);
			actorCell.setConnectable(false);
			insert(actorCell);
		} else {
			cell.style(diagram.style(DiagramX.CONDITION_ICON));
		}
		cell.setVertex(true);
		cell.setConnectable(false);
		insert(cell);
	}

	/**
	 * Calculate shape dimensions.
	 *
	 * @param name   The name of the action or condition.
	 * @param actors The list of actors involved in an action.
	 * @param x      The x coordinate of the top left corner of the shape.
	 * @param y      The y coordinate of the top left corner of the shape.
	 * @return The shape dimensions.
	 */
	private mxGeometry calculateDimensions(StringX name, StringX actors, int x, int y) {
		// The name is padded for the icon and the actors only by a margin. Example: name 100 and
		// actors 120 give width max(118, 124) = 124.
		width = Math.max(name.width + 18, actors.width + 4);
		height = 40;
		return new mxGeometry(x, y, width, height);
	}
}
