/*
 * Draws a rounded box with an icon and a name, plus one framed row, with its own icon, for each
 * attributes child of the node. The constructor collects the attribute names first. putValues then
 * measures the text to size the box and records every offset in the Shape value map, and zoom
 * scales them all. paintShape and the hit tests read only the scaled values.
 */
package eu.gardetro.web.ccddiagram.shape;

import eu.gardetro.web.WebInterface;
import eu.gardetro.web.ccddiagram.CCDDiagram;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActorObject extends Shape {

	private static final long serialVersionUID = 1L;

	/**
	 * Names from the node's attributes child elements, in document order; an empty list selects
	 * the compact layout without rows.
	 */
	private List<String> attributes;

	protected RoundRectangle2D.Float rect;

	/**
	 * Scaled outline used for hit testing; it is rebuilt on each zoom so that clicks follow the
	 * rounded corners at the current scale.
	 */
	private RoundRectangle2D.Float scaleRect = null;

	public ActorObject(String id, int icon, String[] href, int x, int y, WebInterface wi, CCDDiagram d) {
		super(href[0], href[1], wi);
		diagram = d;
		this.icon = icon;
		this.id = id;

		NamedNodeMap map = node.getAttributes();
		setName(map.getNamedItem("name").getNodeValue());
		// Attributes must be read before putValues, which sizes the box by their count and widths.
		addAttributes(node.getChildNodes());
		putValues(x, y);

		rect = new RoundRectangle2D.Float(0, 0, get("width"), get("height"), get("cornerArc"), get("cornerArc"));
		scaleRect = rect;
		zoom();
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Looks only at direct children and skips any not named attributes; a matching child without a
	 * name attribute makes getNamedItem return null, and the next call throws.
	 */
	private void addAttributes(NodeList list) {
		attributes = new ArrayList<>();
		for(int i = 0; i < list.getLength(); i++){
			Node node = list.item(i);
			if(node.getNodeName().equals("attributes"))
				attributes.add(node.getAttributes().getNamedItem("name").getNodeValue());
		}
	}

	private void putValues(int x, int y) {
		// A one-pixel image supplies default font metrics, so text can be measured before the
		// component is shown.
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		FontMetrics metrics = g.getFontMetrics();
		
		int w = metrics.stringWidth(getName());
		int h;
		// With a name 50 wide and attributes 40 and 60 wide, w = max(50, 47, 67) = 67, then 97,
		// and h = 2 * 40 + 33 = 113; after the increments the box is 98 by 114.
		if(!attributes.isEmpty()){
			for(String s : attributes)
				w = Math.max(w, metrics.stringWidth(s) + 7);
			w += 30;
			h = attributes.size() * 40 + 33;
		}else{
			// Without attributes, a name 50 wide gives 78 by 42, then 79 by 43.
			w += 28;
			h = 42;
		}
		g.dispose();
		image = null;

		w++;
		h++;
		initDimensions(x, y, w, h);
		put("iconPos", 5);
		put("fontSize", 12);
		put("stringX", 23);
		put("stringY", 17);
		put("initAx", 8);
		put("initAy", -14);
		put("ayOffset", 40);
		put("axStringOffset", 20);
		put("ayStringOffset", 14);
		put("attributeOffset", 2);
		put("innerRectangleX", 5);
		put("innerRectangleY", 26);
		// The inner frame spans from 5 to w - 6, keeping the same inset from the outer border on
		// both sides.
		put("innerRectangleWidth", w - 11);
		put("cornerArc", 8);
		if(attributes.isEmpty())
			put("innerRectangleHeight", 11);
		else{
			// Each row is 40 high, and its frame is 39 high and 2 in from the row start; two rows
			// give an inner frame 82 high starting at 26.
			put("innerRectangleHeight", attributes.size() * 40 + 2);
			put("attributeWidth", w - 21);
			put("attributeHeight", 39);
		}

	}

	@Override
	public void zoom() {
		super.zoom();
		scaleRect = new RoundRectangle2D.Float(0, 0, getScale("width"), getScale("height"), getScale("cornerArc"),
				getScale("cornerArc"));
	}

	@Override
	protected void paintShape(Graphics2D g, float a) {
		if(!diagram.shapesVis)
			return;

		g.setColor(Color.WHITE);
		g.fillRoundRect(0, 0, getScale("width"), getScale("height"), getScale("cornerArc"), getScale("cornerArc"));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a));
		g.drawImage(diagram.getIcon(icon), getScale("iconPos"), getScale("iconPos"), null);
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.PLAIN, getScale("fontSize")));
		g.drawString(getName(), getScale("stringX"), getScale("stringY"));

		// Rows start at initAy and step by ayOffset before drawing, so in unscaled units the first
		// row sits at 26, matching innerRectangleY, and the next at 66.
		int ax = getScale("initAx");
		int ay = getScale("initAy");
		for(String s : attributes){
			ay += getScale("ayOffset");
			g.drawImage(diagram.getIcon(2), ax + 2, ay + 2, null);
			g.drawString(s, ax + getScale("axStringOffset"), ay + getScale("ayStringOffset"));
		}

		// Frames use the selection color, so text and icons stay black while only the borders turn
		// blue when the shape is selected.
		g.setColor(color);

		if(!attributes.isEmpty()){
			ay = getScale("initAy");
			for(int i = 0; i < attributes.size(); i++){
				ay += getScale("ayOffset");
				g.drawRect(ax + getScale("attributeOffset"), ay + getScale("attributeOffset"),
						getScale("attributeWidth"), getScale("attributeHeight"));
			}
		}
		g.drawRect(getScale("innerRectangleX"), getScale("innerRectangleY"), getScale("innerRectangleWidth"),
				getScale("innerRectangleHeight"));
		// The stroke is switched only for the outer border, so hovering widens that outline but
		// not the inner frames.
		g.setStroke(outline);
		g.drawRoundRect(0, 0, getScale("width") - 1, getScale("height") - 1, getScale("cornerArc"),
				getScale("cornerArc"));
	}

	@Override
	public boolean contains(int x, int y) {
		return scaleRect.contains(x, y);
	}

	@Override
	public boolean contains(Point p) {
		return scaleRect.contains(p);
	}
}
