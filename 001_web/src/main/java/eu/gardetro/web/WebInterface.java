/*
 * Builds and runs a Swing window for a CCD document. main reads an optional path and user from the
 * arguments, builds the interface and shows the frame. The constructor creates the document
 * manager, file browser, properties viewer, tool bar and tab pane, then starts a Loader thread.
 * Loader loads the document, comments, file browser and tree, builds nested split panes, and then
 * swaps the shared panel's contents on the event dispatch thread: to a red stack trace on failure,
 * or to the tool bar and split layout. openFile and setFullView use panes that Loader builds, so
 * they need loading to have finished.
 */
package eu.gardetro.web;

import eu.gardetro.web.ccdtree.CCDTree;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.propertiesviewer.PropertiesViewer;
import eu.gardetro.web.toolbar.ToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.net.URI;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class WebInterface {

	public final String path;
	public final String user;

	/**
	 * A missing or null argument becomes null; path goes to the file browser and the document load
	 * unchanged.
	 */
	public static void main(String[] args) {
		String path;
		if (args.length >= 1 && args[0] != null) {
			path = args[0];
		} else {
			path = null;
		}
		String user;
		if (args.length >= 2 && args[1] != null) {
			user = args[1];
		} else {
			user = null;
		}
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setIconImage(Icons.getIcon("gardetro").getImage());
		frame.setSize(992, 558);
		frame.setLocationRelativeTo(null);
		// By the time this returns, the Loader constructor has already set panel to the progress
		// panel, so getPanel below is never null here.
		WebInterface wi = new WebInterface(path, user, frame);
		frame.setContentPane(wi.getPanel());
		frame.setTitle("Loading CCD...");
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				frame.setVisible(true);
				System.out.println("Frame visible.");
			}
		});
	}

	/**
	 * The look and feel is set before any component is created so that all of them use it; a
	 * failure is only printed and construction goes on.
	 */
	public WebInterface(String path, String user, JFrame frame) {
		try { UIManager.setLookAndFeel(
				UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException e) { e.printStackTrace();
		} catch (ClassNotFoundException e) { e.printStackTrace();
		} catch (InstantiationException e) { e.printStackTrace();
		} catch (IllegalAccessException e) { e.printStackTrace(); }
		this.path = path;
		this.user = user;
		this.documentManager = new DocumentManager(this);
		this.fileBrowser = new FileBrowser(this, this.path);
		this.propertiesViewer = new PropertiesViewer();
		this.toolBar = new ToolBar(this);
		tabPane = new TabPane(this);
		tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		// Loader's constructor runs here on the calling thread and builds the progress panel; only
		// run() executes on the new thread.
		new Loader(frame).start();
	}

	/**
	 * Background thread that does the slow loading, reporting progress on a bar and handing all
	 * visible changes to the event dispatch thread.
	 */
	private class Loader extends Thread {
		private JFrame frame;
		private JProgressBar bar;
		private Loader(JFrame frame) {
			this.frame = frame;

			// Each updateBar call advances the bar by one step out of 6.
			bar = new JProgressBar(0, 6);
			bar.setString("Loading CCD...");
			bar.setStringPainted(true);
			bar.setMaximumSize(new Dimension(500, 20));

			JPanel pan = new JPanel();
			pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));
			pan.add(Box.createVerticalGlue());
			pan.add(bar);
			pan.add(Box.createVerticalGlue());
			// The outer panel object is kept for the whole run; later steps only replace its
			// contents and layout.
			panel = pan;
		}

		@Override public void run() {
			updateBar(path);

			// Failure comes back as a returned exception rather than a thrown one; non-null stops
			// loading after the error text is shown.
			final Exception e = documentManager.loadDocument(path, "index.xml");
			if (e != null) {
				final JTextArea area = new JTextArea(createStackTrace(e));
				area.setEditable(false);
				area.setForeground(Color.RED);

				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						if (frame != null) frame.setTitle("Fatal error.");
						panel.removeAll();
						panel.add(new JScrollPane(area));
						panel.validate();
						panel.repaint();
					}
				});

				// Returning here skips the remaining steps, so the bar stops short of its maximum
				// and no split panes are built.
				return;
			}

			updateBar("Loading Comments...");
			documentManager.loadComments();

			updateBar("Loading File Browser...");
			fileBrowser.initialize();

			updateBar("Loading Tree...");
			// Only the first file of tree type is used; with none, get(0) throws and the thread
			// ends with the progress panel still showing.
			ccdTree = new CCDTree(
					fileBrowser.getFilesOfType(FileBrowser.FileType.TREE)
					           .get(0), WebInterface.this);

			updateBar("Loading Layout...");
			// Tabs sit above the properties viewer; a resize weight of 0.9 gives the top 90% of
			// any extra height, and the divider starts 450 pixels down.
			verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					tabPane, new JScrollPane(propertiesViewer));
			verticalSplit.setOneTouchExpandable(true);
			verticalSplit.setResizeWeight(0.9);
			verticalSplit.setDividerLocation(450);

			treeSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					verticalSplit, new JScrollPane(ccdTree));
			treeSplit.setOneTouchExpandable(true);
			treeSplit.setResizeWeight(0.9);

			// The file browser sits on the left; a weight of 0 gives all extra width to the right
			// side, so the browser keeps its width as the window grows.
			outerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					new JScrollPane(fileBrowser.getTree()), treeSplit);
			outerSplit.setOneTouchExpandable(true);
			outerSplit.setResizeWeight(0);

			updateBar("Done Loading.");

			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					if (frame != null) {
						frame.setTitle("CCD: " + fileBrowser.getTreeName());
					}
					panel.removeAll();
					panel.setLayout(new BorderLayout());
					panel.add(toolBar, BorderLayout.PAGE_START);
					panel.add(outerSplit, BorderLayout.CENTER);
					panel.validate();
					panel.repaint();
				}
			});
		}

		/**
		 * Each call adds one to the bar's value, so the value counts the updateBar calls made so
		 * far.
		 */
		private void updateBar(final String string) {
			// The bar is showing, so it changes on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					bar.setValue(bar.getValue() + 1);
					bar.setString(string);
				}
			});
		}

		private String createStackTrace(Exception e) {
			StackTraceElement[] trace = e.getStackTrace();
			String out = "A fatal error occurred.\n" +
			             "Please report the following message:" + "\n\n" +
			             e.getClass().getName() + ": " + e.getMessage();
			for (StackTraceElement element : trace) {
				out += "\n\tat " + element.getClassName() + 
				       "." + element.getMethodName() + "(";
				String file = element.getFileName();
				int line = element.getLineNumber();
				if (file == null) {
					// a line number of -2 marks a native method
					if (line == -2) out += "Native Method)";
					else out += "Unknown Source)";
				} else {
					out += file + ":" + line + ")";
				}
			}
			return out;
		}
	}
	
	/**
	 * Stays null until Loader builds the tree, so getTree returns null before then.
	 */
	private CCDTree ccdTree;

	private JPanel panel;
	private JSplitPane outerSplit;
	private JSplitPane treeSplit;
	private JSplitPane verticalSplit;

	public final DocumentManager documentManager;
	public final FileBrowser fileBrowser;
	public final PropertiesViewer propertiesViewer;
	public final ToolBar toolBar;
	public final TabPane tabPane;

	public Container getPanel() {
		return panel;
	}

	public CCDTree getTree() {
		return ccdTree;
	}

	/**
	 * The wait cursor stays on while the tab pane opens the file on the calling thread, and is
	 * reset once that call returns.
	 */
	public Component openFile(URI uri, FileBrowser.FileType type, String browserText) {
		System.out.println("Opening " + type+ " " + uri);
		outerSplit.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Component c = tabPane.openFile(uri, type, browserText);
		outerSplit.setCursor(Cursor.getDefaultCursor());
		return c;
	}

	/**
	 * selected and component remember which tab was taken out for full view, so it can be put back
	 * at the same index.
	 */
	private boolean fullView = false;
	private int selected;
	private Component component;

	public void setFullView(boolean fullView) {
		// Repeating the current mode does nothing, so a saved component is never inserted twice, and
		// with no tab open there is nothing to show in full view.
		if (this.fullView == fullView || (fullView && tabPane.getSelectedComponent() == null)) return;

		// When leaving full view, outerSplit is not in the panel, so this remove does nothing
		// there.
		panel.remove(outerSplit);

		this.fullView = fullView;
		toolBar.setFullView(this.fullView);

		if (this.fullView) {
			tabPane.saveTabComponents();
			selected = tabPane.getSelectedIndex();
			component = tabPane.getSelectedComponent();
			// A Swing component has only one parent, so adding it to panel takes it out of the tab
			// pane; its tab components are saved first.
			panel.add(component, BorderLayout.CENTER);
		} else {
			// Adding it back at its old index also takes it out of panel.
			tabPane.add(component, selected);
			tabPane.restoreTabComponents();
			panel.add(outerSplit, BorderLayout.CENTER);
			tabPane.setSelectedIndex(selected);
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				panel.validate();
				panel.repaint();
			}
		});
	}

	/**
	 * Flips the current mode; opening full view with no selected tab leaves the mode unchanged.
	 */
	public void toggleFullView() {
		this.setFullView(!fullView);
	}
}
