package eu.gardetro.web.ccddiagram.connector;

import eu.gardetro.web.DocumentManager;
import eu.gardetro.web.WebInterface;
import eu.gardetro.web.ccddiagram.CCDDiagram;
import eu.gardetro.web.ccddiagram.shape.Shape;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Node;

/**
 * An arrow from a source shape to a target shape, routed round the shapes in its way. It covers
 * the whole diagram panel, lies under the shapes and takes no mouse events.
 */
public class Connector extends JComponent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Space between a shape and the bends that go round it.
	 */
	private static final int MARGIN = 10;
	/**
	 * How deep a route may nest detours, so crowded diagrams still end with a route.
	 */
	private static final int MAX_DETOURS = 6;
	private static final int ARROW_SIZE = 10;
	private static final BasicStroke DASHED = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
			new float[] {5, 5}, 0);
	
	/**
	 * A middle click in a diagram flips this; while it is false no connector is drawn.
	 */
	public static boolean connectorsVisible = true;
	
	private final CCDDiagram diagram;
	private final Shape source;
	private final Shape target;
	private String label = null;
	private Color color = Color.GRAY;
	private Stroke stroke = new BasicStroke();
	private Dimension dimensions;
	private boolean solid = true;
	
	/**
	 * Unzoomed points from the source's centre to the target's centre, or null until routed.
	 */
	private volatile List<Point> route = null;
	
	/**
	 * href is the edge element's href split at '#', or null. Decorated connectors are labelled: by
	 * the name of the element that href points to, or else "is-a" for the type notation:Connector
	 * and "known-by" for others.
	 */
	public Connector(WebInterface wi, CCDDiagram d, boolean decorated, String type, String[] href, Shape source,
			Shape target, int width, int height) {
		this.diagram = d;
		this.source = source;
		this.target = target;
		
		if(decorated) {
			if(href != null) {
				Node node = DocumentManager.findNodeById(wi.documentManager.getRootByRelativePath(href[0]), href[1]);
				label = node.getAttributes().getNamedItem("name").getNodeValue();
			} else if(type.equals("notation:Connector")) {
				label = "is-a";
				stroke = DASHED;
			} else {
				label = "known-by";
				color = Color.RED;
				stroke = DASHED;
			}
		}
		
		setOpaque(false);
		setDimensions(new Dimension(width, height));
	}
	
	/**
	 * d is the diagram's unzoomed size.
	 */
	public void setDimensions(Dimension d) {
		dimensions = d;
		refreshZoom();
	}
	
	public void refreshZoom() {
		double zoom = diagram.getZoom();
		setBounds(0, 0, (int) (dimensions.width * zoom), (int) (dimensions.height * zoom));
	}
	
	@Override
	public boolean contains(int x, int y) {
		return false;
	}
	
	public boolean isConnectedTo(Shape s) {
		return source.equals(s) || target.equals(s);
	}
	
	// ===================================================================================================
	// Filter
	// ===================================================================================================
	
	/**
	 * Under LAZY a shape joined to a selected shape is connected, so it stays solid.
	 */
	public void updateConnectivity(CCDDiagram.Filter filter) {
		if(filter == CCDDiagram.Filter.LAZY) {
			if(source.isSelected()) {
				target.setConnected(true);
			}
			if(target.isSelected()) {
				source.setConnected(true);
			}
		}
	}
	
	/**
	 * Follows the shapes: a connector is faded unless both of its shapes are solid.
	 */
	public void updateVisibility() {
		solid = source.isSolid() && target.isSolid();
	}
	
	// ===================================================================================================
	// Routing
	// ===================================================================================================
	
	public void resetRoute() {
		route = null;
	}
	
	/**
	 * The current route is kept while no shape blocks it.
	 */
	public void route() {
		List<Point> current = route;
		if(current != null && !isBlocked(current)) {
			return;
		}
		Point from = new Point(source.getCenterX(), source.getCenterY());
		List<Point> points = new ArrayList<Point>();
		points.add(from);
		addRoute(points, from, new Point(target.getCenterX(), target.getCenterY()), MAX_DETOURS);
		route = points;
	}
	
	private boolean isBlocked(List<Point> points) {
		for(int i = 1; i < points.size(); i++) {
			Point a = points.get(i - 1), b = points.get(i);
			if(diagram.intersects(a.x, a.y, b.x, b.y, source, target)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds the points after from up to to. Where a shape blocks the way, the route bends at the
	 * corners beside that shape, the shortest way round, and routes each new leg the same way.
	 */
	private void addRoute(List<Point> points, Point from, Point to, int detours) {
		Shape s = detours == 0 ? null : diagram.getIntersectingShape(from.x, from.y, to.x, to.y, source, target);
		List<Point> bends = s == null ? null : getBends(from, to, s);
		if(bends == null) {
			points.add(to);
			return;
		}
		Point last = from;
		for(Point bend : bends) {
			addRoute(points, last, bend, detours - 1);
			last = bend;
		}
		addRoute(points, last, to, detours - 1);
	}
	
	/**
	 * Tries one corner and two neighbouring corners of the shape, MARGIN outside it, and returns the
	 * shortest bends whose legs miss the shape, or null when none do.
	 */
	private static List<Point> getBends(Point from, Point to, Shape s) {
		Rectangle r = new Rectangle(s.get("x"), s.get("y"), s.get("width"), s.get("height"));
		Point[] corners = {new Point(r.x - MARGIN, r.y - MARGIN), new Point(r.x + r.width + MARGIN, r.y - MARGIN),
				new Point(r.x + r.width + MARGIN, r.y + r.height + MARGIN),
				new Point(r.x - MARGIN, r.y + r.height + MARGIN)};
		List<Point> best = null;
		double bestLength = Double.MAX_VALUE;
		for(int i = 0; i < corners.length; i++) {
			Point a = corners[i], b = corners[(i + 1) % corners.length];
			for(List<Point> bends : Arrays.asList(Arrays.asList(a), Arrays.asList(a, b), Arrays.asList(b, a))) {
				List<Point> legs = new ArrayList<Point>(bends);
				legs.add(0, from);
				legs.add(to);
				double length = 0;
				boolean crosses = false;
				for(int j = 1; j < legs.size(); j++) {
					length += legs.get(j - 1).distance(legs.get(j));
					crosses |= r.intersectsLine(legs.get(j - 1).x, legs.get(j - 1).y, legs.get(j).x, legs.get(j).y);
				}
				if(!crosses && length < bestLength) {
					best = bends;
					bestLength = length;
				}
			}
		}
		return best;
	}
	
	// ===================================================================================================
	// Drawing
	// ===================================================================================================
	
	@Override
	protected void paintComponent(Graphics g) {
		List<Point> points = route;
		if(!connectorsVisible || points == null) {
			return;
		}
		double zoom = diagram.getZoom();
		
		// The route is drawn from the source's edge to the target's edge, scaled by the zoom.
		List<Point2D.Double> line = new ArrayList<Point2D.Double>();
		line.add(getEdgePoint(points.get(1), source));
		for(int i = 1; i < points.size() - 1; i++) {
			line.add(new Point2D.Double(points.get(i).x, points.get(i).y));
		}
		line.add(getEdgePoint(points.get(points.size() - 2), target));
		Path2D.Double path = new Path2D.Double();
		double length = 0;
		for(int i = 0; i < line.size(); i++) {
			Point2D.Double p = line.get(i);
			p.setLocation(p.x * zoom, p.y * zoom);
			if(i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
				length += p.distance(line.get(i - 1));
			}
		}
		
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if(!solid) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .25f));
		}
		g2d.setColor(color);
		g2d.setStroke(stroke);
		g2d.draw(path);
		
		// Arrow head where the route meets the target's edge.
		Point2D.Double tip = line.get(line.size() - 1), before = line.get(line.size() - 2);
		double angle = Math.atan2(tip.y - before.y, tip.x - before.x), size = ARROW_SIZE * zoom;
		Path2D.Double head = new Path2D.Double();
		head.moveTo(tip.x, tip.y);
		head.lineTo(tip.x - size * Math.cos(angle - .4), tip.y - size * Math.sin(angle - .4));
		head.lineTo(tip.x - size * Math.cos(angle + .4), tip.y - size * Math.sin(angle + .4));
		head.closePath();
		g2d.fill(head);
		
		if(label != null) {
			// The label stands at the middle of the route's length.
			double rest = length / 2;
			int i = 1;
			while(i < line.size() - 1 && rest > line.get(i).distance(line.get(i - 1))) {
				rest -= line.get(i).distance(line.get(i - 1));
				i++;
			}
			Point2D.Double a = line.get(i - 1), b = line.get(i);
			double part = a.equals(b) ? 0 : rest / a.distance(b);
			g2d.setColor(Color.BLACK);
			g2d.setFont(new Font("SansSerif", Font.PLAIN, Math.max(1, (int) (12 * zoom + 0.5))));
			int width = g2d.getFontMetrics().stringWidth(label);
			g2d.drawString(label, (float) (a.x + (b.x - a.x) * part - width / 2), (float) (a.y + (b.y - a.y) * part - 3));
		}
		g2d.dispose();
	}
	
	/**
	 * Where the line from the shape's centre towards p leaves the shape, unzoomed.
	 */
	private static Point2D.Double getEdgePoint(Point p, Shape s) {
		double dx = p.x - s.getCenterX(), dy = p.y - s.getCenterY();
		double scale = 1;
		if(dx != 0) {
			scale = Math.min(scale, s.get("width") / 2.0 / Math.abs(dx));
		}
		if(dy != 0) {
			scale = Math.min(scale, s.get("height") / 2.0 / Math.abs(dy));
		}
		return new Point2D.Double(s.getCenterX() + dx * scale, s.getCenterY() + dy * scale);
	}
}
