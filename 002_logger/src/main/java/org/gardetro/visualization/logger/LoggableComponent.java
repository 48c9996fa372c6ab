package org.gardetro.visualization.logger;

/**
 * Specifies the objects able to use the {@link VisualizationLogger} class.
 */
public interface LoggableComponent {

    /**
     * @return the name of the object that implement this interface
     */
    public String getName();
}
