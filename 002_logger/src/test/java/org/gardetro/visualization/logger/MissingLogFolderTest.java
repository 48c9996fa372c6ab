/*
 * Checks that the logger builds a missing nested log folder: the property names data/log under a
 * new temporary folder, and afterwards that folder holds exactly one entry.
 */
package org.gardetro.visualization.logger;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class MissingLogFolderTest {

    @Test
    public void missingParentFoldersOfTheLogFolderAreCreated() throws IOException {
        File base = new File(Files.createTempDirectory("logs").toFile(), "data/log");
        System.setProperty(VisualizationLogger.LOG_FOLDER_PROPERTY, base + "/");
        VisualizationLogger.getInstance();
        assertEquals(1, base.listFiles().length);
    }
}
