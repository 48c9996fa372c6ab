/*
 * Transparent panel that draws a dashed outline just inside its own bounds, with no fill. The
 * outline is drawn width − 1 by height − 1, so the right and bottom edges stay visible.
 */
package eu.gardetro.web.ccddiagram;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class MoveRectangle extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private final static BasicStroke STROKE = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, new float[]{3.0f}, 0.0f);

	public MoveRectangle(int x, int y, int w, int h) {
		setOpaque(false);
		setBounds(x, y, w, h);
	}
	
	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = ((Graphics2D) g);
		
		g2d.setStroke(STROKE);
		g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}
}
