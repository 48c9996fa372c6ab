package eu.gardetro.web;

import eu.gardetro.web.ccddiagram.DiagramScrollPane;
import eu.gardetro.web.ccdtree.CCDTree;
import eu.gardetro.web.ccdtree.CommentEditor;
import eu.gardetro.web.ccdtree.CommentViewer;
import eu.gardetro.web.filebrowser.FileBrowser;
import eu.gardetro.web.texteditor.TextPanel;
import eu.gardetro.web.toolbar.ToolComponent;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The open files, one tab per URI, each with a close button in its header. The toolbar shows the
 * selected tab's tools.
 */
public class TabPane extends JTabbedPane {
	private static final long serialVersionUID = 1L;
	
	private final WebInterface webInterface;
	
	private final Map<URI, Component> components = new HashMap<URI, Component>();
	
	/**
	 * The tab headers while the selected component is in full view, null otherwise.
	 */
	private Component[] savedTabComponents = null;
	
	public TabPane(WebInterface wi) {
		webInterface = wi;
		addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// In full view the toolbar keeps the tools of the component shown.
				if (savedTabComponents == null) {
					updateTools();
				}
			}
		});
	}
	
	/**
	 * Opening a URI that is already open selects its tab and returns the same component. Returns
	 * null for types that open nothing.
	 */
	public Component openFile(URI uri, FileBrowser.FileType type, String browserText) {
		// A new tab while a component is out in full view would shift the saved tab indexes.
		webInterface.setFullView(false);
		Component c = components.get(uri);
		if (c == null) {
			c = createComponent(uri, type, browserText);
			if (c == null) {
				return null;
			}
			components.put(uri, c);
			addTab(browserText, c);
			setTabComponentAt(indexOfComponent(c), new TabHeader(browserText, c));
		}
		setSelectedComponent(c);
		return c;
	}
	
	private Component createComponent(URI uri, FileBrowser.FileType type, String browserText) {
		switch (type) {
		case TXT:
			return new TextPanel(webInterface, uri);
		case DIAGRAM:
		case INSTANCES:
			return new DiagramScrollPane(uri, webInterface, true);
		case ACTIONS:
			return new DiagramScrollPane(uri, webInterface, false);
		case TREE:
			return new JScrollPane(new CCDTree(uri, webInterface));
		case COMMENT:
			return new CommentViewer(webInterface);
		case EDITCOMMENT:
			return new CommentEditor(webInterface, browserText);
		case PDF:
			return new JScrollPane(createPdfPages(uri));
		default:
			return null;
		}
	}
	
	private JPanel createPdfPages(URI uri) {
		JPanel pages = new JPanel();
		pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
		try (PDDocument document = Loader.loadPDF(DocumentManager.toFile(uri))) {
			PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < document.getNumberOfPages(); i++) {
				pages.add(new JLabel(new ImageIcon(renderer.renderImageWithDPI(i, 96))));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return pages;
	}
	
	/**
	 * Tree tabs hold their tree in a scroll pane; the tools are the tree's.
	 */
	private static Component getToolComponent(Component c) {
		if (c instanceof JScrollPane && !(c instanceof ToolComponent)) {
			return ((JScrollPane) c).getViewport().getView();
		}
		return c;
	}
	
	private void updateTools() {
		webInterface.toolBar.setIsFileOpen(getTabCount() > 0);
		webInterface.toolBar.setTools(getToolComponent(getSelectedComponent()));
	}
	
	/**
	 * Closes the tab of this component.
	 */
	public void removeComponent(Component c) {
		// The tab must be back before it is removed, else the component stays out in full view.
		webInterface.setFullView(false);
		components.values().remove(c);
		remove(c);
		updateTools();
	}
	
	/**
	 * The tree models fire no events, so the main tree and the open tree tabs are redrawn to show
	 * changed comments.
	 */
	public void updateTrees() {
		webInterface.getTree().updateUI();
		for (Component c : components.values()) {
			Component view = getToolComponent(c);
			if (view instanceof CCDTree) {
				((CCDTree) view).updateUI();
			}
		}
	}
	
	/**
	 * Called before the selected component leaves for full view.
	 */
	public void saveTabComponents() {
		savedTabComponents = new Component[getTabCount()];
		for (int i = 0; i < savedTabComponents.length; i++) {
			savedTabComponents[i] = getTabComponentAt(i);
		}
	}
	
	/**
	 * Called once the full view component is back at its index.
	 */
	public void restoreTabComponents() {
		for (int i = 0; i < savedTabComponents.length; i++) {
			setTabComponentAt(i, savedTabComponents[i]);
		}
		savedTabComponents = null;
		updateTools();
	}
	
	private class TabHeader extends JPanel {
		private static final long serialVersionUID = 1L;
		
		private TabHeader(String title, final Component c) {
			super(new FlowLayout(FlowLayout.LEFT, 5, 0));
			setOpaque(false);
			JButton close = new JButton("x");
			close.setToolTipText("Closes this tab.");
			close.setMargin(new Insets(0, 2, 0, 2));
			close.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					removeComponent(c);
				}
			});
			add(new JLabel(title));
			add(close);
		}
	}
}
