package org.gardetro.visualization.example;

import java.io.IOException;
import java.util.logging.Level;

import org.gardetro.visualization.logger.LoggableComponent;
import org.gardetro.visualization.logger.VisualizationLogger;

/**
 * A short use of the {@link VisualizationLogger}: it leaves a new run folder
 * under the log folder, holding log.txt, log.xml, log.html and one saved file.
 */
public class LoggerExample implements LoggableComponent {

    @Override
    public String getName() {
        return "Example";
    }

    public static void main(String[] args) throws IOException {
        VisualizationLogger logger = VisualizationLogger.getInstance(true,
                true, true);
        LoggerExample component = new LoggerExample();

        logger.log("Example started.");
        logger.log("Logging for a component.", component);
        logger.debug("A debug message.", component);
        logger.debug("A debug message at level FINE.", component, Level.FINE);
        logger.saveToFile("digraph G { a -> b; }", component, "graph.dot",
                Level.FINER);
    }
}
