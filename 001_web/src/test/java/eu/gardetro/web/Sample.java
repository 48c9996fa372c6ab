package eu.gardetro.web;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Test helper: starts the program on the sample project, or on a copy of it, and finds and clicks
 * its components.
 */
public class Sample {

	public static final String PATH = "sample/";

	public static WebInterface start(String path) throws Exception {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		WebInterface wi = new WebInterface(path, "alice", frame);
		frame.setContentPane(wi.getPanel());
		frame.setSize(1200, 800);
		frame.setVisible(true);
		for (int i = 0; i < 200 && !frame.getTitle().startsWith("CCD:") && !frame.getTitle().startsWith("Fatal"); i++) {
			Thread.sleep(50);
		}
		flush();
		return wi;
	}

	public static String copy() throws IOException {
		Path to = Files.createTempDirectory("ccd");
		try (Stream<Path> files = Files.walk(Paths.get(PATH))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(Paths.get(PATH).relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		return to.toString() + File.separator;
	}

	/** Copies the sample and replaces text by replacement in its file, e.g. to add an element. */
	public static String copy(String file, String text, String replacement) throws IOException {
		String copy = copy();
		Path path = Paths.get(copy, file);
		Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(text, replacement)
				.getBytes(StandardCharsets.UTF_8));
		return copy;
	}

	/** Waits until the events queued so far have run. */
	public static void flush() {
		onEdt(() -> { });
	}

	public static void close() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	public static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Finds a showing component in any window, e.g. a popup menu item or a dialog's label. */
	public static <T> T findShowing(Class<T> type, String text) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(w, type, text) : null;
			if (found != null && ((Component) found).isShowing()) {
				return found;
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		try {
			return (String) c.getClass().getMethod("getText").invoke(c);
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs r on the event dispatch thread and waits for it, passing on what it throws. */
	public static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void press(AbstractButton button) {
		onEdt(button::doClick);
	}

	public static void mouse(Component c, int id, int x, int y, int button, int clicks, int modifiers) {
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, false, button)));
	}

	/** Right-clicks the row of path and chooses the item of the popup menu. */
	public static void popup(JTree tree, TreePath path, String item) {
		onEdt(() -> {
			Rectangle r = tree.getPathBounds(path);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON3));
			findShowing(JMenuItem.class, item).doClick();
		});
	}

	/**
	 * Renders value as a cell of tree on the event dispatch thread, where painting shares the
	 * renderer, and returns a copy of the cell's text and icon.
	 */
	public static JLabel cell(JTree tree, Object value, boolean leaf) {
		JLabel copy = new JLabel();
		onEdt(() -> {
			JLabel cell = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, value, false, !leaf, leaf, 0, false);
			copy.setText(cell.getText());
			copy.setIcon(cell.getIcon());
		});
		return copy;
	}

	public static void click(Component c, int x, int y, int button, int clicks, int modifiers) {
		mouse(c, MouseEvent.MOUSE_CLICKED, x, y, button, clicks, modifiers);
	}
}
