/*
 * Pairs a string with its pixel width, measured with the default font metrics of a 1×1 image that
 * is created once for the class.
 */
package eu.gardetro.web.jgraphx;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class StringX
{
	private static final FontMetrics METRICS;
	static
	{
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
		METRICS = g.getFontMetrics();
	}

	public final String string;
	public final int width;

	public StringX(String s)
	{
		string = s;
		width = METRICS.stringWidth(s);
	}

	@Override
	public String toString()
	{
		return string;
	}
}
