package eu.gardetro.web.jgraphx;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxIGraphModel;

/**
 * The {@link ConnectorX} class is used for all the edges in a diagram.
 */
public class ConnectorX implements Hideable {

	/**
	 * The field is public so that DiagramX can attach another edge to this edge's cell.
	 */
	public final mxCell edge;

	private DiagramX diagram;

	private Hideable source;
	private Hideable target;

	/**
	 * Constructs a {@link ConnectorX} object.
	 *
	 * @param edge    An edge in the diagram.
	 * @param diagram Reference to the diagram.
	 * @param source  The source vertex or edge of this edge.
	 * @param target  The target vertex or edge of this edge.
	 */
	public ConnectorX(mxCell edge, DiagramX diagram, Hideable source, Hideable target) {
		this.edge = edge;
		this.diagram = diagram;
		this.source = source;
		this.target = target;
	}

	/**
	 * @see eu.gardetro.web.jgraphx.Hideable#visible()
	 */
	@Override
	public boolean visible() {
		// An edge is visible if its source or its target is visible.
		if (source.visible() || target.visible()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates the visibility of this edge according to the diagram's filter.
	 * 
	 * @param model The model of the diagram.
	 */
	public void filter(mxIGraphModel model) {
		model.beginUpdate();
		// With filtering off, every edge is shown regardless of its endpoints.
		model.setVisible(edge, !diagram.hasFilter() || visible());
		model.endUpdate();
	}

}
