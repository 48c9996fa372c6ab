/*
 * Diagram cell that keeps its base style and redraws itself and its children by adding a state
 * suffix to that style. Whether a shape shows as selected, hidden or plain depends on its
 * selection, the diagram's filter flag and the visibility of its edges; filter reapplies the
 * current selection and toggleSelected flips it.
 */
package eu.gardetro.web.jgraphx;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.model.mxIGraphModel;

public class ShapeX extends mxCell implements Hideable
{

	private static final long serialVersionUID = 1L;
	public final String xmiId;
	private DiagramX diagram;
	private String style;
	private boolean selected = false;
	private boolean hidden = false;

	public ShapeX(String id, DiagramX d)
	{
		xmiId = id;
		diagram = d;
	}

	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public boolean visible()
	{
		return !hidden;
	}

	protected void style(String s)
	{
		style = s;
		this.setStyle(s);
	}

	public void filter(mxIGraphModel model, boolean ignoreEdges)
	{
		setSelected(selected, ignoreEdges, model);
	}

	public void toggleSelected(mxIGraphModel model)
	{
		setSelected(!selected, true, model);
	}

	/**
	 * Selected always wins and shows. An unselected shape is hidden only while a filter is on and
	 * either edges are ignored or no visible edge touches it.
	 */
	public void setSelected(boolean b, boolean ignoreEdges, mxIGraphModel model)
	{
		selected = b;
		String s;
		if (selected)
		{
			hidden = false;
			s = "_SELECTED";
		}
		else if (diagram.hasFilter() && (ignoreEdges || !isConnected()))
		{
			hidden = true;
			s = "_HIDDEN";
		}
		else
		{
			hidden = false;
			s = "";
		}
		// Wrapping the recursive style changes in one begin/end update lets the model report them
		// as a single change.
		model.beginUpdate();
		setAllStyles(s, model);
		model.endUpdate();
	}

	private boolean isConnected()
	{
		for (int i = 0; i < getEdgeCount(); i++)
		{
			mxICell edge = getEdgeAt(i);
			if (edge.isVisible())
				return true;
		}
		return false;
	}

	private void setAllStyles(String s, mxIGraphModel model)
	{
		for(int i = 0; i < getChildCount(); i++){
			// Every child must be a ShapeX, or this cast fails.
			ShapeX child = (ShapeX) getChildAt(i);
			child.setAllStyles(s,model);
		}
		model.setStyle(this, style + s);
	}

}
