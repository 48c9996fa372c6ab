package eu.gardetro.web.toolbar;

import java.awt.Component;

/**
 * Tools appear in the toolbar after the full view button; null means none.
 */
public interface ToolComponent {
    /**
     * Returns the tools that this component allows.
     * @return the tools that this component allows.
     */
    public Component[] getTools();
}
