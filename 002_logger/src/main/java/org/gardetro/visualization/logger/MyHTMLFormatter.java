/*
 * Formats java.util.logging records as rows of an HTML table. getHead emits the page, its inline
 * CSS, a heading with the current date and the opening table with a Level column and a Time and
 * Log Message column. format emits one two-cell row per record to match those columns, and getTail
 * closes the table and page. A file handler writes the head before the first record and the tail
 * when it closes, so the rows land between them. Messages at level FINER pass through unescaped so
 * the links they carry stay clickable, while all other levels are HTML-escaped.
 */
package org.gardetro.visualization.logger;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang.StringEscapeUtils;
import org.gardetro.visualization.utils.DateManager;

/**
 * This class provide the HTML formatter for the logger
 *
 */
class MyHTMLFormatter extends Formatter {

    @Override
    public String format(LogRecord rec) {

        StringBuilder buf = new StringBuilder(10);

        buf.append("<tr>");

        //LEVEL
        buf.append("<td class=\"center\">");
        // WARNING and anything above it, such as SEVERE, is shown in bold so problems stand out in
        // the table.
        if (rec.getLevel().intValue() >= Level.WARNING.intValue()) {
            buf.append("<b>");
            buf.append(rec.getLevel());
            buf.append("</b>");
        } else {
            buf.append(rec.getLevel());
        }
        buf.append("</td>");

        //TIME
        buf.append("<td>");
        // The time and the message share the second cell, matching the single combined header
        // column.
        buf.append(DateManager.getDate(rec.getMillis()));
        buf.append(' ');

        //MESSAGE BODY
        //do not escape the finer messages (HTML links)
        if (rec.getLevel().intValue() == Level.FINER.intValue()) {
            // Only an exact FINER match skips escaping, so FINE and FINEST messages are still
            // escaped.
            buf.append(formatMessage(rec));
        } else {
            // Escaping turns characters like < and & into entities, so a message cannot break the
            // table markup.
            buf.append(StringEscapeUtils.escapeHtml(formatMessage(rec)));
        }

        // The newline is kept inside the cell and shows because the table sits within a PRE block.
        buf.append('\n');

        buf.append("</td>");

        //ENDLINE
        buf.append("</tr>\n");

        return buf.toString();
    }

    @Override
    public String getHead(Handler h) {
        StringBuilder buf = new StringBuilder(600);
        buf.append("<HTML>\n<HEAD>\n")
                .append("<title>")
                .append("SaveMe Test")
                .append("</title>\n")
                .append("<style type=\"text/css\">")
                .append("td, th ")
                .append("\t{ border: 1px inset gray;\n\t padding:\t\t6px;\n\t}\n")
                .append("\t.center { text-align:\tcenter; }\n")
                .append("\ttable { border:\t\t\t1px solid #999999;\n")
                .append("\tborder-spacing:\t0px;\n\t}\n")
                .append("\tth\t  \t{ font-size: \t15px; }\n")
                .append("\ttd\t  \t{ font-size: \t13px; }\n")
                .append("\tbody { text-align: justify; }\n")
                .append("h1 { line-height: 110%; }\n")
                .append("h1, h2, h3 { color: #005A9C; background: white }\n")
                .append("body { padding: 2em 1em 2em 70px; margin: 0; font-family: sans-serif; ")
                .append("color: black; background: white; background-position: top left; ")
                .append("background-attachment: fixed; background-repeat: no-repeat; }\n")
                .append("body\t{ background-image:\tnone; }\n")
                .append("\t</style>\n")
                .append("</HEAD>\n<BODY>\n<PRE>\n")
                .append("<h1>")
                .append("SaveMe Test")
                .append("<br/>\n")
                .append("<span style=\"font-size:50%;\">(")
                .append(new Date())
                .append(")</span>\n")
                .append("</h1>\n")
                .append("<table border>\n  ")
                .append("<tr><th>Level</th>")
                .append("<th>Time and Log Message</th></tr>\n");

        return buf.toString();
    }

    @Override
    public String getTail(Handler h) {
        StringBuilder buf = new StringBuilder(40);
        // Closes the table opened at the end of getHead, then the PRE, body and page opened there
        // too.
        buf.append("</table>\n  ");
        buf.append("</PRE></BODY>\n</HTML>\n");
        return buf.toString();
    }
}
