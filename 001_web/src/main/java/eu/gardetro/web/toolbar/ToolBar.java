/*
 * Builds a Swing toolbar whose first button asks the shared WebInterface to toggle full view,
 * followed by any tools the given ToolComponent supplies. The caller keeps it in step: setFullView
 * relabels the button, setIsFileOpen enables it or clears extra tools, and setTools rebuilds the
 * contents.
 */
package eu.gardetro.web.toolbar;

import eu.gardetro.web.WebInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class ToolBar extends JToolBar {
    private static final long serialVersionUID = 1L;
    
    private static final Dimension GAP_SIZE = new Dimension(5, 5);
    
    private WebInterface webInterface;
    
    /**
     * One button reused across rebuilds; setTools re-adds it each time.
     */
    private JButton fullViewButton = new JButton();
    
    public ToolBar(WebInterface wi) {
        webInterface = wi;
        
        fullViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                webInterface.toggleFullView();
            }
        });
        
        // Starts in normal view with no file open, so the button is disabled and shown alone.
        setFullView(false);
        setIsFileOpen(false);
    }
    
    public void setIsFileOpen(boolean b) {
        fullViewButton.setEnabled(b);
        if (!b) {
            // null is not a ToolComponent, so only the gap and full view button remain.
            setTools(null);
        }
    }
    
    public void setFullView(boolean fullView) {
        if (fullView) {
            fullViewButton.setText("Normal View");
            fullViewButton.setToolTipText("Closes full view and shows all components again.");
        } else {
            fullViewButton.setText("Full View");
            fullViewButton.setToolTipText("Views the currently selected tab in full view.");
        }
    }
    
    public void setTools(Component component) {
        // Clearing first keeps repeated calls from stacking duplicate tools.
        removeAll();
        
        // Full View Button
        
        add(Box.createRigidArea(GAP_SIZE));
        add(fullViewButton);
        
        // Other tools.
        
        if (component instanceof ToolComponent) {
            Component[] components = ((ToolComponent) component).getTools(); 
            if (components != null) {
                for (Component c : components) {
                    add(Box.createRigidArea(GAP_SIZE));
                    add(c);
                }
            }
        }
        
        // Layout and repaint run later on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                validate();
                repaint();
            }
        });
    }
}
