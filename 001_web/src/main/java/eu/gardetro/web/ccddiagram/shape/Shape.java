/*
 * Base component for diagram elements, each bound to one node in a model document that is found by
 * file path and id. Geometry and drawing offsets live in a map of named ZoomInt values: subclasses
 * fill it with initDimensions and put, then zoom scales every entry and moves the component to the
 * scaled bounds. paint chooses full or quarter opacity from the filter state and hands drawing to
 * paintShape. Mouse listeners show the node's properties on hover, toggle selection on click, and
 * turn a left-button drag into a move that is written back to the document.
 */
package eu.gardetro.web.ccddiagram.shape;

import eu.gardetro.web.DocumentManager;
import eu.gardetro.web.WebInterface;
import eu.gardetro.web.ccddiagram.CCDDiagram;
import eu.gardetro.web.ccddiagram.Hover;
import eu.gardetro.web.ccddiagram.MoveRectangle;
import eu.gardetro.web.ccddiagram.ZoomInt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.w3c.dom.Node;

public abstract class Shape extends JComponent implements Hover {

	/**
	 * A drag has to exceed this many pixels on either axis before it counts as a move.
	 */
	private static final int MOVE_LIMIT = 10;

	protected static final long serialVersionUID = 1L;
	protected static final BasicStroke NORMAL_STROKE = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
			10);
	protected static final BasicStroke HOVER_STROKE = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
			10);

	/**
	 * Set by the subclass constructors, not here; zoom and painting read it, so it must be set
	 * before zoom is called.
	 */
	protected CCDDiagram diagram;
	protected final WebInterface webInterface;
	protected final Node node;
	protected final Node root;
	protected String id;
	protected int icon;

	protected Color color = Color.GRAY;
	protected BasicStroke outline = NORMAL_STROKE;

	/**
	 * Starts at -1 so that the first zoom call rescales every entry, unless the diagram's factor
	 * is also -1.
	 */
	protected double zoom = -1;
	/**
	 * Keyed by names such as x, y, width and height; get and getScale throw on a key that was
	 * never stored.
	 */
	private final HashMap<String, ZoomInt> map;
	private boolean selected = false;
	private boolean solid = true;
	private boolean connected = false;

	/**
	 * Loads the node before any subclass code runs, so subclass constructors can read its
	 * attributes.
	 */
	protected Shape(String file, String n, WebInterface wi) {
		webInterface = wi;
		root = wi.documentManager.getRootByRelativePath(file);
		node = DocumentManager.findNodeById(root, n);
		map = new HashMap<>();
		addMouseListener(new ShapeMouseListener());
	}

	/**
	 * The type name picks the subclass and icon index; actors and objects share ActorObject and
	 * differ only in icon. An unknown type is reported on standard error and returns null, which
	 * callers must handle.
	 */
	public static final Shape create(String id, String type, String[] href, int x, int y, WebInterface wi, CCDDiagram d) {
		Shape shape;
		if(type.equals("org.gardetro.ccd:Actor"))
			shape = new ActorObject(id, 0, href, x, y, wi, d);
		else if(type.equals("org.gardetro.ccd:Object"))
			shape = new ActorObject(id, 1, href, x, y, wi, d);
		else if(type.equals("org.gardetro.ccd:Action"))
			shape = new Action(id, 3, href, x, y, wi, d);
		else if(type.equals("org.gardetro.ccd:Condition"))
			shape = new Condition(id, 4, href, x, y, wi, d);
		else if(type.equals("org.gardetro.ccd:Instance"))
			shape = new Instance(id, 5, href, x, y, wi, d);
		else {
			System.err.println("Unknown shape type: " + type);
			return null;
		}

		return shape;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Shape){
			return ((Shape) o).hasId(id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * Sets unscaled bounds; zoom later replaces them with scaled ones.
	 */
	protected void initDimensions(int x, int y, int w, int h) {
		map.put("x", new ZoomInt(x));
		map.put("y", new ZoomInt(y));
		map.put("width", new ZoomInt(w));
		map.put("height", new ZoomInt(h));
		setBounds(x, y, w, h);
	}

	protected void put(String s, int i) {
		map.put(s, new ZoomInt(i));
	}

	public int get(String s) {
		return map.get(s).getValue();
	}

	public int getScale(String s) {
		return map.get(s).getZoomedValue();
	}

	/**
	 * Does nothing when the factor is unchanged, so entries added with put after a zoom stay
	 * unscaled until the factor changes.
	 */
	public void zoom() {
		if(zoom != diagram.getZoom()){
			zoom = diagram.getZoom();
			for(Map.Entry<String, ZoomInt> e : map.entrySet())
				e.getValue().zoom(zoom);
			setBounds(getScale("x"), getScale("y"), getScale("width"), getScale("height"));
		}
	}

	public boolean hasId(String otherId) {
		return id.equals(otherId);
	}

	public int getScaleCenterX() {
		return getScale("x") + (getScale("width") / 2);
	}

	public int getScaleCenterY() {
		return getScale("y") + (getScale("height") / 2);
	}

	public int getCenterX() {
		return get("x") + (get("width") / 2);
	}

	public int getCenterY() {
		return get("y") + (get("height") / 2);
	}

	public Node getNode() {
		return node;
	}

	public void updateFilter(CCDDiagram.Filter f) {
		// NONE makes every shape solid, LAZY keeps selected or connected shapes solid, and STRICT
		// keeps only selected ones solid.
		switch(f){
			case NONE:
				solid = true;
				break;
			case LAZY:
				solid = selected || connected;
				break;
			case STRICT:
				solid = selected;
				break;
		}
	}

	public boolean isSolid() {
		return solid;
	}

	public void setConnected(boolean c) {
		connected = c;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean s) {
		selected = s;
		if(selected)
			color = Color.BLUE;
		else
			color = Color.GRAY;
	}

	@Override
	public void setHover(boolean activate) {
		outline = activate ? HOVER_STROKE : NORMAL_STROKE;
		repaint();
	}

	@Override
	public final void paint(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		if(solid)
			paintShape(g2D, 1);
		else
			paintShape(g2D, .25f);
	}

	protected abstract void paintShape(Graphics2D g, float a);

	/**
	 * Converts the screen delta to model units, clamps the position at 0, rescales only x and y,
	 * then records the unscaled point in the document and notifies the diagram.
	 */
	private void moveBy(int moveX, int moveY) {
		System.out.println("move by x" + moveX + " y" + moveY);
		ZoomInt x = map.get("x"), y = map.get("y");
		x.setValue(Math.max(x.getValue() + unzoom(moveX), 0));
		y.setValue(Math.max(y.getValue() + unzoom(moveY), 0));
		x.zoom(zoom);
		y.zoom(zoom);
		setBounds(getScale("x"), getScale("y"), getScale("width"), getScale("height"));
		webInterface.documentManager.putPoint(id, x.getValue(), y.getValue());
		diagram.shapeMoved(this);
	}

	/**
	 * Rounds half away from zero: at zoom 2, a delta of 5 gives 3 and a delta of -5 gives -3.
	 */
	private int unzoom(int i) {
		return (int) (i / zoom + (i < 0 ? -0.5 : 0.5));
	}

	/**
	 * Registers its motion listener on the shape when created, so press, drag and release share
	 * one drag state.
	 */
	private class ShapeMouseListener implements MouseListener {

		private ShapeMouseMotionListener motionListener;

		private ShapeMouseListener() {
			motionListener = new ShapeMouseMotionListener();
			addMouseMotionListener(motionListener);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			webInterface.propertiesViewer.setView(node, root);
			setHover(true);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			setHover(false);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Toggles the selection and its color, then asks the diagram to reapply its filter.
			setSelected(!selected);
			diagram.updateFilter();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Only the left button starts or ends a drag; other buttons leave the drag state
			// untouched.
			if(e.getButton() == MouseEvent.BUTTON1)
				motionListener.start(e.getX(), e.getY());
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if(e.getButton() == MouseEvent.BUTTON1)
				motionListener.end(e.getX(), e.getY());
		}

	}

	/**
	 * Tracks one press-drag-release cycle: started is set after a left press, and moving is set
	 * once the limit is passed, from which point a MoveRectangle preview follows the pointer until
	 * release.
	 */
	private class ShapeMouseMotionListener extends MouseMotionAdapter {

		private boolean started = false;
		private boolean moving = false;
		private int startX, startY;
		private MoveRectangle mr = null;

		private void start(int x, int y) {
			startX = x;
			startY = y;
			started = true;
		}

		/**
		 * A release before the limit was passed only clears started, so small jitters during a
		 * click never move the shape.
		 */
		private void end(int x, int y) {
			started = false;
			if(moving){
				moving = false;
				moveBy(x - startX, y - startY);
				diagram.remove(mr);
				diagram.repaint();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if(!started)
				return;

			// Deltas are in this component's coordinates, which stay fixed during the drag because
			// the shape itself moves only on release.
			int moveX = e.getX() - startX, moveY = e.getY() - startY;
			if(moveX == 0 && moveY == 0)
				return;

			if(moving){
				mr.setBounds(getScale("x") + moveX, getScale("y") + moveY, getScale("width"), getScale("height"));
				mr.repaint();
			}else if(Math.abs(moveX) > MOVE_LIMIT || Math.abs(moveY) > MOVE_LIMIT){
				moving = true;
				mr = new MoveRectangle(getScale("x") + moveX, getScale("y") + moveY, getScale("width"), getScale("height"));
				// Index 0 places the preview first in the diagram's component order, which Swing
				// paints on top of the other children.
				diagram.add(mr, 0);
				diagram.repaint();
			}

		}

	}
}
