/*
 * Builds a pannable, zoomable diagram panel from an XML document: each "children" node under the
 * root becomes a Shape and each "edges" node becomes a Connector between two shapes added before
 * it. Zoom changes from the wheel, the toolbar buttons or the spinner all end in zoom(), which
 * clamps the factor, rescales the icons, tells every shape and connector, and resizes the panel.
 * Filter and selection changes all end in updateFilter(), which recomputes connectivity and then
 * visibility. Routing runs off the event thread on a single-worker executor; the constructor, the
 * reroute button and shapeMoved queue work on it.
 */
package eu.gardetro.web.ccddiagram;

import eu.gardetro.web.Icons;
import eu.gardetro.web.WebInterface;
import eu.gardetro.web.ccddiagram.connector.Connector;
import eu.gardetro.web.ccddiagram.shape.Shape;
import eu.gardetro.web.jgraphx.DiagramX;
import eu.gardetro.web.toolbar.ToolComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CCDDiagram extends JPanel implements ToolComponent {
	private static final long serialVersionUID = 1L;
	
	public static enum Filter {NONE, LAZY, STRICT;
		/**
		 * Matches "lazy" and "strict" regardless of case; any other string gives NONE.
		 */
		public static Filter match(String s) {
			if(s.equalsIgnoreCase("lazy")) {
				return LAZY;
			} else if(s.equalsIgnoreCase("strict")) {
				return STRICT;
			}
			return NONE;
		}
	}
	
	private final static Cursor release = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private final static Cursor press = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	/**
	 * The index into this array is the index getIcon takes, and scaleIcons keeps the same order.
	 */
	private final static BufferedImage[] ICONS = new BufferedImage[]{Icons.getImage("32/Actor"), Icons.getImage("32/Object"), Icons.getImage("32/Attribute"), Icons.getImage("32/Action"), Icons.getImage("32/Condition"), Icons.getImage("32/Instance")};
	
	/**
	 * Flipped by a right click without Ctrl.
	 */
	public boolean shapesVis = true;
	private Filter filter = Filter.NONE;
	/**
	 * Starts as the unscaled originals; zoomIcon replaces them with copies sized to the current
	 * zoom.
	 */
	private Image[] scaleIcons = new Image[ICONS.length];
	private JSpinner zoomSpinner;
	private double zoom = 1.0;
	private JButton rerouteButton;
	/**
	 * Runs the routers one at a time, in the order they were started; its thread ends when idle.
	 */
	private final ExecutorService routing = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private Component[] tools;
	private JComboBox<Filter> filterCombo;
	
	private WebInterface webInterface;
	
	private DiagramScrollPane scroll;
	private boolean decoratedConnectors;
	private URI uri;
	private Node root;
	private List<Shape> shapes = new ArrayList<Shape>(50);
	private List<Connector> connectors = new ArrayList<Connector>(30);
	
	/**
	 * Furthest right and bottom edge of any shape, in unzoomed units; the panel is these plus a
	 * 100 margin, times zoom.
	 */
	private int maxX = 0;
	private int maxY = 0;

	public CCDDiagram(final URI u, WebInterface wi, boolean dc, DiagramScrollPane dsp) {
		this.webInterface = wi;
		this.uri = u;
		this.scroll = dsp;
		this.decoratedConnectors = dc;
		
		root = wi.documentManager.openDocument(uri).getFirstChild();
		
		for(int i = 0; i < ICONS.length; i++) {
			scaleIcons[i] = ICONS[i];
		}
		
		setOpaque(false);
		setLayout(null);
		
		// Nodes are read in document order and matchShape only sees shapes already added, so an
		// edge listed before one of its end shapes is reported and dropped.
		NodeList nodes = root.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			if(node.getNodeName().equals("children")) {
				addShape(node);
			} else if(node.getNodeName().equals("edges")) {
				addConnector(node);
			}
		}
		
		Dimension d = new Dimension(maxX + 100, maxY + 100);
		setSize(d);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		
		// Each connector was built while getWidth and getHeight still gave the size from before
		// setSize, so it gets the final size here.
		for(Connector c : connectors) {
			c.setDimensions(d);
		}

		// The pane has wheel scrolling turned off, so this listener handles the whole wheel: with
		// Ctrl it zooms; otherwise it moves the vertical bar 10 pixels per wheel unit, so a
		// rotation of 3 scrolls 30.
		scroll.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if(e.isControlDown()) {
					zoom(e.getPreciseWheelRotation());
				} else {
					JScrollBar bar = CCDDiagram.this.scroll.getVerticalScrollBar();
					bar.setValue(bar.getValue() + (int) (e.getPreciseWheelRotation() * 10));
				}
			}
		});

		// Listens on the viewport rather than the panel, so drag points are in viewport
		// coordinates, which stay put while the view scrolls.
		DragListener l = new DragListener();
		
		JViewport v = scroll.getViewport();
		v.addMouseMotionListener(l);
		v.addMouseListener(l);
		v.setCursor(release);
		
		initTools();
		
		// zoom() writes to zoomSpinner, so it must run after initTools has created it.
		zoom();
		
		// Queues the first routing of every connector.
		routing.execute(new Router(null));
	}
	
	private void initTools() {
		JButton zoomInButton = new JButton("Zoom In"),
				zoomOutButton = new JButton("Zoom Out"),
				resetButton = new JButton("Reset Zoom");
		zoomSpinner = new JSpinner();
		
		filterCombo = new JComboBox<Filter>(new Filter[]{Filter.NONE,  Filter.STRICT, Filter.LAZY});

		JButton selectAllButton = new JButton("Select All"),
				deselectAllButton = new JButton("Deselect All");
		
		rerouteButton = new JButton("Reroute Arrows");
        
        zoomInButton.setToolTipText("Zooms in by 5%. \nYou can also use CTRL + mouse wheel up to zoom in.");
        zoomOutButton.setToolTipText("Zooms out by 5%. \nYou can also use CTRL + mouse wheel down to zoom out.");
        resetButton.setToolTipText("Resets the zoom to 100%.");
        selectAllButton.setToolTipText("Selects all shapes for filtering.");
        deselectAllButton.setToolTipText("Deselects all shapes for filtering.");
        rerouteButton.setToolTipText("Recalculates the routes of all arrows.");
		
		// A negative direction zooms in, as a wheel turned up gives a negative rotation.
		zoomInButton.addActionListener(new ZoomListener(-1));
		zoomOutButton.addActionListener(new ZoomListener(1));
		resetButton.addActionListener(new ResetZoomListener());
		
		zoomSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				setZoom((Double) zoomSpinner.getValue());
			}
		});
		
		filterCombo.addActionListener(new FilterListener());
		
		selectAllButton.addActionListener(new SelectListener(true));
		
		deselectAllButton.addActionListener(new SelectListener(false));
		
		rerouteButton.addActionListener(new RerouteListener());
		
		// The model allows any value from 0, but zoom() clamps the factor to 0.05–4.0; the editor
		// shows 1.0 as 100%.
		zoomSpinner.setModel(new SpinnerNumberModel(zoom, 0.0, Double.MAX_VALUE, 0.01));
		zoomSpinner.setEditor(new JSpinner.NumberEditor(zoomSpinner, "#%"));
		
		Dimension spinnerSize = new Dimension(70, 24);
		zoomSpinner.setSize(spinnerSize);
		zoomSpinner.setPreferredSize(spinnerSize);
		zoomSpinner.setMinimumSize(spinnerSize);
		zoomSpinner.setMaximumSize(spinnerSize);
		
		tools = new Component[]{zoomInButton, zoomOutButton, zoomSpinner, resetButton, new JLabel("Filter:"), filterCombo, selectAllButton, deselectAllButton, rerouteButton};
	}
	
	@Override
	public Component[] getTools() {
		return tools;
	}
	
	private void addShape(final Node node) {
		if(node == null) {
			return;
		}

		NamedNodeMap map = node.getAttributes();
		String id = map.getNamedItem("xmi:id").getNodeValue();
		
		// A stored point takes precedence; the layoutConstraint x and y are used only when none is
		// stored.
		Point point = webInterface.documentManager.getPoint(id);
		
		String type = null;
		
		String href = null;
		
		NodeList nodes = node.getChildNodes();
		
		for(int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			
			NamedNodeMap map1 = n.getAttributes();
			String nodeName = n.getNodeName();

			if(nodeName.equals("element")) {
				type = map1.getNamedItem("xmi:type").getNodeValue();
				href = map1.getNamedItem("href").getNodeValue();
			} else if(nodeName.equals("layoutConstraint")) {
				if(point == null) {
					point = new Point(Integer.parseInt(map1.getNamedItem("x").getNodeValue()), Integer.parseInt(map1.getNamedItem("y").getNodeValue()));
				}
			}
		}
		
		// The href is split on '#' before being handed on.
		Shape shape = Shape.create(id, type, href.split("#"), point.x, point.y, webInterface, this);
		add(shape);
		
		// The extents grow with each shape; they are never reduced.
		maxX = Math.max(maxX, shape.getX() + shape.getWidth());
		maxY = Math.max(maxY, shape.getY() + shape.getHeight());
		
		shapes.add(shape);
	}
	
	private void addConnector(final Node node) {
		NamedNodeMap map = node.getAttributes();

		Node sourceNode = map.getNamedItem("source");
		Shape source = matchShape(sourceNode.getNodeValue());
		
		// A connector whose source or target is missing is logged and not created.
		if(source == null) {
			System.err.println("(Connector) " + sourceNode + " does not exist!");
			return;
		}

		Node targetNode = map.getNamedItem("target");
		Shape target = matchShape(targetNode.getNodeValue());
		
		if(target == null) {
			System.err.println("(Connector) " + targetNode + " does not exist!");
			return;
		}

		String type = map.getNamedItem("xmi:type").getNodeValue();
		// Stays null when no "element" child carries an href.
		String[] href = null;
		
		NodeList nodes = node.getChildNodes();
		
		for(int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			
			NamedNodeMap m = n.getAttributes();
			String nodeName = n.getNodeName();

			if(nodeName.equals("element")) {
				Node hrefNode = m.getNamedItem("href");
				if(hrefNode != null) {
					href = hrefNode.getNodeValue().split("#");
				}
			}
		}
		
		Connector c = new Connector(webInterface, this, decoratedConnectors, type, href, source, target, getWidth(), getHeight());
		add(c);
		connectors.add(c);
	}

	/**
	 * Linear search that returns the first shape with a matching id, or null if none matches.
	 */
	private Shape matchShape(String id) {
		for(Shape s : shapes) {
			if(s.hasId(id)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public void paint(Graphics g) {
		//clear
		g.setColor(Color.WHITE);
		Dimension d = getPreferredSize();
		g.fillRect(0, 0, d.width, d.height);
		
		((Graphics2D) g).setStroke(new BasicStroke());
		
		super.paint(g);
		
		g.dispose();
	}
	
	/**
	 * Each call moves by a fixed 0.05 whatever the size of dir; a dir of zero changes nothing.
	 */
	private void zoom(double dir) {
		if(dir < 0) {
			zoom += 0.05;
			zoom();
		} else if(dir > 0) {
			zoom -= 0.05;
			zoom();
		}
	}
	
	private void setZoom(double z) {
		zoom = z;
		zoom();
	}
	
	private void zoom() {
		// Clamps to 0.05–4.0 after every change, e.g. three zoom-ins from 3.9 stop at 4.0.
		if(zoom > 4.0) {
			zoom = 4.0;
		} else if(zoom < 0.05) {
			zoom = 0.05;
		}
		// When the value changes, the spinner's listener calls setZoom and re-enters this method
		// once with the same value; that second call does not change the value, so it stops there.
		zoomSpinner.setValue(zoom);
		
		zoomIcon();
		
		for(Shape s : shapes) {
			s.zoom();
		}

		for(Connector c : connectors) {
			c.refreshZoom();
		}
		
		// For example, maxX 900 at zoom 1.5 gives a width of (900 + 100) * 1.5 = 1500.
		Dimension d = new Dimension((int) ((maxX + 100) * zoom), (int) ((maxY + 100) * zoom));
		setSize(d);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		
		repaint();
	}
	
	private void zoomIcon() {
		// Rounds 16 * zoom to the nearest pixel, e.g. zoom 0.9 gives 14.4 + 0.5 = 14.9, so 14.
		int dim = (int) (16 * zoom + 0.5);
		for(int i = 0; i < ICONS.length; i++) {
			scaleIcons[i] = ICONS[i].getScaledInstance(dim, dim, Image.SCALE_SMOOTH);
		}
	}
	
	public double getZoom() {
		return zoom;
	}
	
	public Image getIcon(int i) {
		return scaleIcons[i];
	}

	/**
	 * commands[start] names the filter, and the entries after it are shape ids to select. Every
	 * shape whose id is not found is deselected. This method overwrites entries of the caller's
	 * array.
	 */
	public void runCommand(String[] commands, int start) {
		filter = Filter.match(commands[start]);
		
		filterCombo.setSelectedItem(filter);
		
		start++;
		
		for(Shape s : shapes) {
			int pos = getPositionOfId(commands, s.getNode().getAttributes().getNamedItem("xmi:id").getNodeValue(), start);
			if(pos > -1) {
				s.setSelected(true);
				// Moves the entry at start into the matched slot and narrows the search window by
				// one, so each id can match once. For example, with the ids "a","b" and shape "b"
				// matched first, "a" moves to slot 2 and the search resumes there.
				commands[pos] = commands[start];
				start++;
			} else {
				s.setSelected(false);
			}
		}
		updateFilter();
	}
	
	private int getPositionOfId(String[] commands, String id, int start) {
		for(int i = start; i < commands.length; i++) {
			if(commands[i].equals(id)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Clears every shape's connected flag before the connectors recompute it, and shapes apply the
	 * filter only after all connectors have run, so connector visibility is decided last.
	 */
	public void updateFilter() {
		for(Shape s : shapes) {
			s.setConnected(false);
		}
		
		for(Connector c : connectors) {
			c.updateConnectivity(filter);
		}
		
		for(Shape s : shapes) {
			s.updateFilter(filter);
		}
		
		for(Connector c : connectors) {
			c.updateVisibility();
		}
		
		repaint();
	}
	
	private class DragListener extends MouseAdapter {
		private Point startPoint = new Point();
	     
	    public void mouseDragged(MouseEvent e) {
	        JViewport v = (JViewport) e.getSource();
	        Point point = e.getPoint();
	        
	        // The offset is measured from the previous drag point, so each event pans only by the
	        // movement since the last one.
	        int dx = startPoint.x - point.x;
	        int dy = startPoint.y - point.y;
	        
	        Point position = v.getViewPosition();
	        position.translate(dx, dy);
	        // Asks this panel to show the shifted viewport rectangle, which moves the view.
	        scrollRectToVisible(new Rectangle(position, v.getSize()));
	        
	        startPoint.setLocation(point);
	    }
	    
	    public void mousePressed(MouseEvent e) {
	        ((JViewport) e.getSource()).setCursor(press);
	        startPoint.setLocation(e.getPoint());
	    }
	    
	    public void mouseReleased(MouseEvent e) {
	        ((JViewport) e.getSource()).setCursor(release);
	    }
	    
	    public void mouseClicked(MouseEvent e) {
	    	// A middle click flips the connector visibility shared by all connectors; a right
	    	// click opens a DiagramX with Ctrl held and otherwise flips shapesVis. Any click
	    	// repaints.
	    	if(e.getButton() == MouseEvent.BUTTON2) {
	    		Connector.connectorsVisible = !Connector.connectorsVisible;
	    	} else if(e.getButton() == MouseEvent.BUTTON3) {
	    		if(e.isControlDown()) {
	    			new DiagramX(uri, webInterface, decoratedConnectors);
	    		} else {
	    			shapesVis = !shapesVis;
	    		}
	    	}
	    	repaint();
	    }
	}
	
	private class ZoomListener implements ActionListener {
		private double direction;
		
		private ZoomListener(double dir) {
			direction = dir;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			zoom(direction);
		}
	}
	
	private class ResetZoomListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			setZoom(1.0);
		}
	}

	private class FilterListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			filter = (Filter) filterCombo.getSelectedItem();
			updateFilter();
		}
	}
	
	private class SelectListener implements ActionListener {
		private boolean select;
		
		private SelectListener(boolean sel) {
			select = sel;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			for(Shape s : shapes) {
				s.setSelected(select);
			}
			updateFilter();
		}
	}
	
	private class RerouteListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			routing.execute(new Router(null));
		}
	}
	
	public void shapeMoved(Shape s) {
		// Runs after any routing already queued, because the executor has a single worker.
		routing.execute(new Router(s));
	}
	
	/**
	 * With a null shape every route is reset; otherwise only routes touching that shape are reset.
	 * Every connector is routed either way. The button shows progress and stays disabled until the
	 * run ends; it changes on the event dispatch thread.
	 */
	private class Router implements Runnable {
		Shape shape;
		private Router(Shape s) {
			this.shape = s;
		}
		@Override
		public void run() {
			// Disables the button at once, so it stays disabled even when there are no connectors.
			setButton("Reroute Arrows", false);

			int length = connectors.size();
			if(shape == null) {
				for(int i = 0; i < length; i++) {
					setButton("Routing " + (i + 1) + "/" + length + "...", false);
					Connector c = connectors.get(i);
					c.resetRoute();
					c.route();
					repaint();
				}
			} else {
				for(int i = 0; i < length; i++) {
					setButton("Routing " + (i + 1) + "/" + length + "...", false);
					Connector c = connectors.get(i);
					// Only the routes touching the moved shape are reset, but route() still runs
					// for every connector.
					if(c.isConnectedTo(shape)) {
						c.resetRoute();
					}
					c.route();
					repaint();
				}
			}
			

			setButton("Reroute Arrows", true);
		}
		
		private void setButton(final String text, final boolean enabled) {
			// run() executes on the routing thread, so the button changes are passed to the event
			// dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					rerouteButton.setText(text);
					rerouteButton.setEnabled(enabled);
				}
			});
		}
	}
	
	/**
	 * Returns the first shape in list order, other than the two ends, that the segment crosses, or
	 * null if there is none.
	 */
	public Shape getIntersectingShape(int srcX, int srcY, int dstX, int dstY, Shape source, Shape target) {
		for(Shape s : shapes) {
			if(s.equals(source) || s.equals(target)) {
				continue;
			}
			
			if(intersects(srcX, srcY, dstX, dstY, s)) {
				return s;
			}
		}
		return null;
	}
	
	public boolean intersects(int srcX, int srcY, int dstX, int dstY, Shape source, Shape target) {
		for(Shape s : shapes) {
			if(s.equals(source) || s.equals(target)) {
				continue;
			}
			
			if(intersects(srcX, srcY, dstX, dstY, s)) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean intersects(int srcX, int srcY, int dstX, int dstY, Shape s) {
		// The test uses the shape's own get("x"), get("y"), get("width") and get("height") values,
		// not its component bounds.
		Rectangle rect = new Rectangle(s.get("x"), s.get("y"), s.get("width"), s.get("height"));
		return rect.intersectsLine(srcX, srcY, dstX, dstY);
	}
}
