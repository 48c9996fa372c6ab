/*
 * Scroll pane that places the SidePanel and the TextEditor side by side in one panel, with
 * vertical scrolling only. On each resize, SidePanel.recalculate uses the new width to reposition
 * the icons and estimate the text height. The panel is then resized to that width and height on
 * the event thread, which sets the scrollable extent.
 */
package eu.gardetro.web.texteditor;

import eu.gardetro.web.WebInterface;
import eu.gardetro.web.toolbar.ToolComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URI;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class TextPanel extends JScrollPane implements ToolComponent
{
   private static final long serialVersionUID = 1L;
   
   private JPanel panel = new JPanel();
   private final SidePanel sidePanel;
   private final TextEditor textEditor;
   
   
   public TextPanel(WebInterface wi, URI uri)
   {
      textEditor = new TextEditor(wi, uri);
      sidePanel = new SidePanel(textEditor);
      
      GroupLayout layout = new GroupLayout(panel);
      
      panel.setLayout(layout);
      layout.setHorizontalGroup(layout.createSequentialGroup()
            .addComponent(sidePanel)
            .addComponent(textEditor));
      layout.setVerticalGroup(layout.createParallelGroup()
            .addComponent(sidePanel)
            .addComponent(textEditor));
      
      setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      // Horizontal scrolling is turned off, so the text is wrapped to the viewport width, and the
      // panel width set on resize depends on this.
      setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      setViewportView(panel);
      
      addComponentListener(new ComponentAdapter()
      {
         @Override
         public void componentResized(ComponentEvent event)
         {
            // The width used is 30 px less than the scroll pane's width, and the same value goes
            // to the wrap estimate and to the panel size.
            int width = getWidth() - 30;
            final Dimension d = new Dimension(width, sidePanel.recalculate(width));
            
            SwingUtilities.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  panel.setSize(d);
                  panel.setPreferredSize(d);
               }
            });
         }
      });
   }
   
   @Override
   public Component[] getTools() { return null; }
   
   public TextEditor getTextEditor() { return textEditor; }
}
