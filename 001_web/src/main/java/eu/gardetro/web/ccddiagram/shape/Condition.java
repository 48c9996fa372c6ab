/*
 * Draws a plain rectangle holding the diagram icon at its top-left corner and the node's name
 * beside it. Its width comes from calculateWidth, which subclasses override to fit extra text. The
 * protected constructor lets subclasses load the node without running this class's setup.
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
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.w3c.dom.NamedNodeMap;

public class Condition extends Shape {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves diagram, icon, id and the layout values unset; the caller has to set them, call
	 * putValues and then call zoom.
	 */
	protected Condition(String file, String n, WebInterface wi) {
		super(file, n, wi);
	}

	public Condition(String id, int icon, String[] href, int x, int y, WebInterface wi, CCDDiagram d) {
		super(href[0], href[1], wi);
		diagram = d;
		this.icon = icon;
		this.id = id;

		NamedNodeMap map = node.getAttributes();
		setName(map.getNamedItem("name").getNodeValue());
		putValues(x, y);
		zoom();
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Height is fixed at 41; keys added here are scaled only if zoom runs afterwards.
	 */
	protected void putValues(int x, int y) {
		initDimensions(x, y, calculateWidth(), 41);
		put("fontSize", 12);
		put("stringX", 19);
		put("stringY", 11);
	}

	protected int calculateWidth() {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		FontMetrics metrics = g.getFontMetrics();
		// The 19 pixels leave room for the icon before the text at stringX; a name 60 wide yields
		// a box 79 by 41.
		int w = metrics.stringWidth(getName()) + 19;
		g.dispose();
		image = null;
		return w;
	}

	@Override
	protected void paintShape(Graphics2D g, float a) {
		if(!diagram.shapesVis)
			return;

		g.setColor(Color.WHITE);
		// The white fill is drawn before the alpha composite is set, so even a faded shape hides
		// whatever lies behind it.
		g.fillRect(0, 0, getScale("width"), getScale("height"));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a));
		g.drawImage(diagram.getIcon(icon), 0, 0, null);
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.PLAIN, getScale("fontSize")));
		g.drawString(getName(), getScale("stringX"), getScale("stringY"));
		g.setColor(color);
		g.setStroke(outline);
		g.drawRect(0, 0, getScale("width") - 1, getScale("height") - 1);
	}
}
