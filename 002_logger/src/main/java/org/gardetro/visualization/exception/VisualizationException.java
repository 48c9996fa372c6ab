package org.gardetro.visualization.exception;

import java.io.IOException;

/**
 * Signals that the visualization library could not prepare its files, for
 * example when a log folder cannot be created.
 */
public class VisualizationException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            the description of the problem
     */
    public VisualizationException(String message) {
        super(message);
    }
}
