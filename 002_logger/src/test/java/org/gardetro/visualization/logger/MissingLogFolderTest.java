package org.gardetro.visualization.logger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.gardetro.visualization.exception.VisualizationException;
import org.junit.Test;

public class MissingLogFolderTest {

    @Test
    public void unsetPropertyNamesTheDefaultFolder() throws IOException {
        System.clearProperty(VisualizationLogger.LOG_FOLDER_PROPERTY);
        try {
            VisualizationLogger.getInstance();
            fail();
        } catch (VisualizationException e) {
            assertTrue(e.getMessage().contains("/Users/alexsample/Java/Visualization/data/log/"));
        }
    }
}
