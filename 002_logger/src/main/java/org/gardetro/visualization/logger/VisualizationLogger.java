package org.gardetro.visualization.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gardetro.visualization.exception.VisualizationException;

/**
 * This is the typical Logger class that collect all the messages generated from
 * the tool and write them down into a file or/and on standard output. It saves
 * in different formats (TXT, XML or HTML).
 * <p>
 * Furthermore it contains the methods to save specific file and data and put a
 * link in the log describing it. All the file are stored in a specific folder.
 * The creation of this folder is managed by this class.
 */
public class VisualizationLogger implements LoggableComponent {

    /**
     * The folder path that collect all the log folders
     */
    private static String logFolderBase;

    /**
     * The system property that names the folder collecting all the log
     * folders; it ends with a separator.
     */
    public static final String LOG_FOLDER_PROPERTY = "visualization.logFolder";

    /**
     * The folder path that collect the log and file for a specific run session
     * of the analysis.
     */
    private static String logFileFolder;

    /**
     * File {@link Logger} of the library.
     * <p>
     * In the same running there is only an instance of this class and of the
     * {@link Logger}. It mean that a single {@link Logger} instance will
     * collect all the saved file and log for this particular analysis run.
     * There could be only a single file for the XML log, a single file for the
     * TXT log and a single file per HTML log.
     */
    private static Logger logger = Logger.getLogger("visualizationlogger");

    /**
     * TXT Logger
     */
    private static FileHandler fhText;

    /**
     * XML Logger
     */
    private static FileHandler fhXML;

    /**
     * HTML Logger
     */
    private static FileHandler fhHTML;

    /**
     * Is the output logging turned on?
     */
    private static boolean stdoutLoggingON = false;

    /**
     * Is the output debugging turned on?
     */
    private static boolean stdoutDebuggingON = false;

    /**
     * Is the file loggind and debugging turned on?
     */
    private static boolean fileLogDebugON = true;

    /**
     * Is the output logging turned on?
     */
    public static boolean isStdoutLoggingON() {
        return stdoutLoggingON;
    }

    /**
     * Turn on and off the output log.
     */
    public static void setStdoutLoggingON(boolean stdoutLoggingON) {
        VisualizationLogger.stdoutLoggingON = stdoutLoggingON;
    }

    /**
     * Is the output debugging turned on?
     */
    public static boolean isStdoutDebuggingON() {
        return stdoutDebuggingON;
    }

    /**
     * Turn on and off the output debug.
     */
    public static void setStdoutDebuggingON(boolean stdoutDebuggingON) {
        VisualizationLogger.stdoutDebuggingON = stdoutDebuggingON;
    }

    /**
     * Is the file loggind and debugging turned on?
     */
    public static boolean isFileLogDebugON() {
        return fileLogDebugON;
    }

    /**
     * Turn on and off the file logging and debugging.
     */
    public static void setFileLogDebugON(boolean fileLogDebugON) {
        VisualizationLogger.fileLogDebugON = fileLogDebugON;
    }

    @Override
    public String getName() {
        return logger.getName();
    }

    /**
     * This static counter is used to give to every saved file a different
     * progressive number.
     * <p>
     * So a saved file is not overwritten by another data one.
     */
    private static long fileCounter = 1;

    /**
     * This method is used to retrieve {@link VisualizationLogger} instance and
     * can be used to set the log and debugging modality (that is invested in all
     * the library). The modality is set only when the instance is created.
     * 
     * @param log
     *            turning on or off the output log
     * @param debug
     *            turning on or off the output debugging
     * @param fileLog
     *            turning on or off the file logging
     * @return {@link VisualizationLogger} instance
     * @throws SecurityException
     * @throws IOException
     */
    public static VisualizationLogger getInstance(boolean log, boolean debug,
            boolean fileLog) throws SecurityException, IOException {

        // The three flags are applied only when the instance is first created. Later calls ignore
        // the arguments, though the static setters can still change the flags.
        if (instance == null) {

            logFolderBase = System.getProperty(LOG_FOLDER_PROPERTY,
                    "/Users/alexsample/Java/Visualization/data/log/");

            // creating the folder in which stored every analysis with its logs
            // and data
            File f = new File(logFolderBase);
            if (!f.isDirectory()) {
                // mkdirs creates the missing parent folders too. If that fails a
                // VisualizationException is thrown.
                boolean createdFolder = f.mkdirs();

                if (!createdFolder)
                    throw new VisualizationException(
                            "ERROR: the creation of folder " + logFolderBase
                                    + " is not possible");
            }

            setStdoutLoggingON(log);
            setStdoutDebuggingON(debug);
            setFileLogDebugON(fileLog);

            instance = new VisualizationLogger();
        }

        return instance;
    }

    /**
     * This method is used to retrieve {@link VisualizationLogger} instance,
     * keeping the current log and debugging modality.
     * 
     * @return {@link VisualizationLogger} instance
     * @throws SecurityException
     * @throws IOException
     */
    public static VisualizationLogger getInstance() throws SecurityException,
            IOException {
        // Leaves the flags at their current values, which by default are stdout logging and
        // debugging off and file logging on.
        if (instance == null) {

            logFolderBase = System.getProperty(LOG_FOLDER_PROPERTY,
                    "/Users/alexsample/Java/Visualization/data/log/");

            // creating the folder in which stored every analysis with its logs
            // and data
            File f = new File(logFolderBase);
            if (!f.isDirectory()) {
                boolean createdFolder = f.mkdirs();

                if (!createdFolder)
                    throw new VisualizationException(
                            "ERROR: the creation of folder " + logFolderBase
                                    + " is not possible");
            }

            instance = new VisualizationLogger();
        }

        return instance;

    }

    /**
     * Instance of the {@link VisualizationLogger} class
     */
    private static VisualizationLogger instance;

    /**
     * This is the private constructor of the class, in this way only one
     * instance of the class can be destined to each analysis.
     * 
     * @throws SecurityException
     * @throws IOException
     */
    private VisualizationLogger() throws SecurityException, IOException {

        // creating a specific sub-folder of the logFolderBase folder for the
        // run of the analysis. It is called with the current date and time
        // string
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy-HH.mm.ss");
        // The folder name has one-second resolution. A second run folder created within the same
        // second would already exist, mkdir would return false and the constructor would throw.
        String folderName = formatter.format(new Date());

        logFileFolder = logFolderBase + folderName + "/";
        // The base folder must exist first. Both getInstance methods create it before calling this
        // constructor.
        boolean createdFolder = new File(logFileFolder).mkdir();

        if (!createdFolder) {
            throw new VisualizationException("ERROR: the creation of folder "
                    + logFileFolder + " is not possible.");
        }

        // Keeps records away from the root logger's handlers, so console output comes only from
        // the stdout flags.
        logger.setUseParentHandlers(false);

        // log in the sub-folder created. The file name of the log (xml, txt
        // or html) is always "log" plus the extention of the format
        fhXML = new FileHandler(logFileFolder + "log.xml");
        logger.addHandler(fhXML);

        fhText = new FileHandler(logFileFolder + "log.txt");
        fhText.setFormatter(new MySimpleFormatter());
        logger.addHandler(fhText);

        fhHTML = new FileHandler(logFileFolder + "log.html");
        fhHTML.setFormatter(new MyHTMLFormatter());
        logger.addHandler(fhHTML);

        // Lets records of every level reach the three handlers, including FINER links from
        // saveToFile.
        logger.setLevel(Level.ALL);

    }

    /**
     * Save a String in a file and put in the log a reference to it.
     * <p>
     * It is important to provide also a {@link LoggableComponent} and a
     * {@link Level}, because the log will be reported in that particular way
     * and for that particular {@link LoggableComponent}.
     * 
     * @param toSave
     *            String representation of the file to save
     * @param o
     *            {@link LoggableComponent} that causes the log message
     * @param fileName
     *            full name of the saved file
     * @param level
     *            log {@link Level} of the {@link Logger} class. The log can be
     *            saved changing the {@link Level}, other details are available
     *            in the {@link Logger} documentation
     */
    public void saveToFile(String toSave, LoggableComponent o, String fileName,
            Level level) {
        // FileNotFoundException is caught before the general IOException because it is a subclass;
        // in the other order the first catch would be unreachable.
        try {
            // The counter prefix keeps repeated saves of one name apart. For example, two saves of
            // "graph.dot" become "1_graph.dot" and "2_graph.dot".
            String savedFileName = fileCounter + "_" + fileName;

            BufferedWriter out = new BufferedWriter(new FileWriter(
                    logFileFolder + savedFileName));
            try {
                out.write(toSave);

                // put in the log an html link to redirect to the saved file
                logger.log(level, " - <b><a href=\"" + savedFileName
                        + "\">Saved file</a></b>", o);

                // Incremented only after the write and the log call succeed, so a failed save
                // leaves its number for the next one.
                fileCounter++;
            } finally {
                // Closed even when the write or the log call fails.
                out.close();
            }

        } catch (FileNotFoundException e) {
            // Errors go through debug, so the file records them at WARNING and only while file
            // logging is on.
            debug("ERROR: impossible to save file: " + logFileFolder + fileName,
                    this);
        } catch (IOException e) {
            debug("ERROR: problems closing file " + logFileFolder + fileName
                    + e.getMessage(), this);
        }

    }

    /**
     * Save in the log the particular String msg. It is important to provide
     * also a {@link LoggableComponent}, because the log will be reported in
     * that particular way and for that particular {@link LoggableComponent}.
     * 
     * @param msg
     *            the message itself
     * @param o
     *            {@link LoggableComponent} that causes the log message
     */
    public void log(String msg, LoggableComponent o) {
        if (stdoutLoggingON) {
            System.out.println("[" + o.getName() + "] " + msg);
        }
        if (fileLogDebugON) {
            // Recorded at INFO. The stdout line has a space after the bracket, but this one has
            // none.
            logger.info("[" + o.getName() + "]" + msg);
        }
    }

    /**
     * Save in the log the particular String msg. This is used for messages that
     * are at the "global" level and are not destined to a particular component.
     * 
     * @param msg
     *            the message itself
     */
    public void log(String msg) {
        if (stdoutLoggingON) {
            System.out.println(msg);
        }
        if (fileLogDebugON) {
            logger.info(msg);
        }
    }

    /**
     * Save in the log the particular String msg. It is important to provide
     * also a {@link LoggableComponent}, because the log will be reported in
     * that particular way and for that particular {@link LoggableComponent}.
     * 
     * @param msg
     *            the message itself
     * @param o
     *            {@link LoggableComponent} that causes the log message
     */
    public void debug(String msg, LoggableComponent o) {
        if (stdoutDebuggingON) {
            System.out.println("[" + o.getName() + "]" + msg);
        }
        if (fileLogDebugON) {
            // Debug messages reach the file at WARNING, which the HTML log shows in bold.
            logger.warning("[" + o.getName() + "]" + msg);
        }
    }

    /**
     * Save in the log the particular String msg, choosing the log level. It is
     * important to provide also a {@link LoggableComponent}, because the log
     * will be reported in that particular way and for that particular
     * {@link LoggableComponent}.
     * 
     * @param msg
     *            the message itself
     * @param o
     *            {@link LoggableComponent} that causes the log message
     * @param level
     *            log {@link Level} of the {@link Logger} class. The log can be
     *            saved changing this {@link Level}, other details are available
     *            in the {@link Logger} documentation
     */
    public void debug(String msg, LoggableComponent o, Level level) {
        if (stdoutDebuggingON) {
            System.out.println("[" + o.getName() + "]" + msg);
        }
        if (fileLogDebugON) {
            // Unlike log and the two-argument debug, the file entry uses the caller's level.
            // Printing to stdout still depends only on the debugging flag.
            logger.log(level, "[" + o.getName() + "]" + msg);
        }
    }

}
