package eu.gardetro.web;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The program's images, read from the classpath resources "res/<name>.png", e.g. "32/Actor" gives
 * "res/32/Actor.png".
 */
public class Icons {
	
	public static ImageIcon getIcon(String name) {
		return new ImageIcon(getImage(name));
	}
	
	public static BufferedImage getImage(String name) {
		try {
			return ImageIO.read(Icons.class.getResource("/res/" + name + ".png"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
