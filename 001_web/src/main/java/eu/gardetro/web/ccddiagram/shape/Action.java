/*
 * Draws an action box: a condition-style shape whose name line is followed by a bracketed actor
 * list, resolved from the node's actors attribute, with the box widened to fit whichever line is
 * longer.
 */
package eu.gardetro.web.ccddiagram.shape;

import eu.gardetro.web.DocumentManager;
import eu.gardetro.web.WebInterface;
import eu.gardetro.web.ccddiagram.CCDDiagram;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.w3c.dom.NamedNodeMap;

public class Action extends Condition {

	private static final long serialVersionUID = 1L;

	private String actors;

	public Action(String id, int icon, String[] href, int x, int y, WebInterface wi, CCDDiagram d) {
		super(href[0], href[1], wi);
		diagram = d;
		this.icon = icon;
		this.id = id;

		NamedNodeMap map = node.getAttributes();
		setName(map.getNamedItem("name").getNodeValue());
		// Must be set before putValues, because putValues calls the overridden calculateWidth,
		// which measures this string.
		actors = "[" + DocumentManager.resolveIds(map.getNamedItem("actors"), root) + "]";
		putValues(x, y);
		// Stored before zoom so that this baseline is scaled along with the other entries.
		put("actorsY", 33);
		zoom();
		setCursor(Cursor.getDefaultCursor());
	}

	@Override
	protected int calculateWidth() {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		FontMetrics metrics = g.getFontMetrics();
		int w = Math.max(metrics.stringWidth(getName()) + 19, metrics.stringWidth(actors) + 2);
		g.dispose();
		image = null;
		return w;
	}

	@Override
	protected void paintShape(Graphics2D g, float a) {
		if(!diagram.shapesVis)
			return;
		super.paintShape(g, a);
		g.setColor(Color.BLACK);
		g.drawString(actors, 0, getScale("actorsY"));

	}
}
