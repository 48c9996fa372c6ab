/*
 * Tests the shared logger that startLogger creates once, with its log folder property pointed at a
 * fresh temporary folder. Each test either captures System.out through printed or reads the run
 * folder's log files, and resetFlags puts the static flags back after every test. The two
 * formatter tests build LogRecords directly and never touch the logger.
 */
package org.gardetro.visualization.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class VisualizationLoggerTest implements LoggableComponent {

    /**
     * Static so that one run folder serves every test; run is set to the single entry that
     * getInstance leaves under base.
     */
    private static File base;
    private static VisualizationLogger logger;
    private static File run;

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void startLogger() throws IOException {
        base = Files.createTempDirectory("logs").toFile();
        System.setProperty(VisualizationLogger.LOG_FOLDER_PROPERTY, base + "/");
        logger = VisualizationLogger.getInstance(false, false, true);
        // Takes index 0 on the assumption that getInstance made exactly one entry, which
        // getInstanceMakesOneRunFolderWithThreeLogs asserts.
        run = base.listFiles()[0];
    }

    @Override
    public String getName() {
        return "Test";
    }

    /**
     * Swaps in an autoflushing stream over the buffer and restores the real System.out in finally,
     * so a throwing Runnable cannot leave output captured; JUnit builds a new instance per test,
     * so the buffer starts empty.
     */
    private String printed(Runnable r) {
        System.setOut(new PrintStream(printed, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * Rereads the whole file on each call, so it also sees entries that earlier tests appended;
     * assertions therefore use contains rather than equality.
     */
    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(run, name).toPath()),
                StandardCharsets.UTF_8);
    }

    @After
    public void resetFlags() {
        VisualizationLogger.setStdoutLoggingON(false);
        VisualizationLogger.setStdoutDebuggingON(false);
        VisualizationLogger.setFileLogDebugON(true);
    }

    @Test
    public void getInstanceMakesOneRunFolderWithThreeLogs() throws IOException {
        // The no-argument getInstance hands back the same object and adds no second run folder, so
        // the count stays 1.
        assertSame(logger, VisualizationLogger.getInstance());
        assertEquals(1, base.listFiles().length);
        assertTrue(new File(run, "log.txt").isFile());
        assertTrue(new File(run, "log.xml").isFile());
        assertTrue(new File(run, "log.html").isFile());
    }

    @Test
    public void logWritesInfoAndPrintsWhenStdoutLoggingIsOn() throws IOException {
        VisualizationLogger.setStdoutLoggingON(true);
        String s = printed(new Runnable() {
            public void run() {
                logger.log("first entry", VisualizationLoggerTest.this);
                logger.log("global entry");
            }
        });
        assertTrue(s.contains("[Test] first entry"));
        assertTrue(s.contains("global entry"));
        // The file line has no space between the tag and the message, unlike the printed form
        // checked above; an untagged entry follows the " - " separator directly.
        assertTrue(read("log.txt").contains("[Test]first entry\t(level INFO)"));
        assertTrue(read("log.txt").contains(" - global entry\t(level INFO)"));
        assertTrue(read("log.xml").contains("<message>[Test]first entry</message>"));
    }

    @Test
    public void debugWritesWarningOrTheGivenLevel() throws IOException {
        VisualizationLogger.setStdoutDebuggingON(true);
        String s = printed(new Runnable() {
            public void run() {
                logger.debug("checked", VisualizationLoggerTest.this);
                logger.debug("severe one", VisualizationLoggerTest.this, Level.SEVERE);
            }
        });
        assertTrue(s.contains("[Test]checked"));
        // Without a level, debug records at WARNING.
        assertTrue(read("log.txt").contains("[Test]checked\t(level WARNING)"));
        assertTrue(read("log.txt").contains("[Test]severe one\t(level SEVERE)"));
        assertTrue(read("log.html").contains("<b>SEVERE</b>"));
    }

    @Test
    public void saveToFileWritesNumberedFileAndLinksIt() throws IOException {
        logger.saveToFile("a -> b", this, "graph.dot", Level.FINER);
        // The saved copy's name is a run of digits, an underscore and the requested name.
        String[] saved = run.list((dir, name) -> name.endsWith("_graph.dot"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].matches("\\d+_graph\\.dot"));
        assertEquals("a -> b", read(saved[0]));
        assertTrue(read("log.html").contains("<a href=\"" + saved[0] + "\">Saved file</a>"));
    }

    @Test
    public void stdoutFlagsAreApartFromFileLogging() throws IOException {
        VisualizationLogger.setFileLogDebugON(false);
        VisualizationLogger.setStdoutLoggingON(true);
        String s = printed(new Runnable() {
            public void run() {
                logger.log("only printed");
                logger.debug("not printed", VisualizationLoggerTest.this);
            }
        });
        // With file debugging off, neither message appears in log.txt, while log still prints its
        // bare message and debug prints nothing.
        assertEquals("only printed" + System.lineSeparator(), s);
        assertFalse(read("log.txt").contains("printed"));
    }

    @Test
    public void textLineHoldsTimeMessageAndLevel() {
        LogRecord rec = new LogRecord(Level.INFO, "message");
        // Expected shape: time as HH:mm:ss.SSS, " - ", message, tab, "(level INFO)" and a "\n"
        // ending.
        assertTrue(new MySimpleFormatter().format(rec)
                .matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} - message\t\\(level INFO\\)\n"));
    }

    @Test
    public void htmlRowEscapesTheMessage() {
        String info = new MyHTMLFormatter().format(new LogRecord(Level.INFO, "a <b> & c"));
        // <, > and & become entities, and the row closes with its cell and row tags.
        assertTrue(info.endsWith(" a &lt;b&gt; &amp; c\n</td></tr>\n"));
    }
}
