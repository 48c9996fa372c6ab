/*
 * Wraps a CCDDiagram in a scroll pane with wheel scrolling turned off, leaving the diagram's own
 * wheel listener to handle scrolling and zoom; its tools are the diagram's tools.
 */
package eu.gardetro.web.ccddiagram;

import eu.gardetro.web.WebInterface;
import eu.gardetro.web.toolbar.ToolComponent;

import java.awt.Component;
import java.net.URI;

import javax.swing.JScrollPane;

public class DiagramScrollPane extends JScrollPane implements ToolComponent {
	private static final long serialVersionUID = 1L;
	
	public final CCDDiagram diagram;
	
	public DiagramScrollPane(URI uri, WebInterface wi, boolean decoratedConnectors) {
		setWheelScrollingEnabled(false);
		
		diagram = new CCDDiagram(uri, wi, decoratedConnectors, this);
		
		setViewportView(diagram);
	}
	
	@Override
	public Component[] getTools() {
		return diagram.getTools();
	}
}
