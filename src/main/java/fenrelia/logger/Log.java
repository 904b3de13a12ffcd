/*
 * Mirrors every log call to Android's logcat and, once init has set a file, appends a line of
 * time, level letter, slash, tag, colon and message. write is synchronized, so lines from several
 * threads do not interleave and the shared date format is used by one thread at a time. The file
 * is opened and closed for each line, and write errors go only to logcat. Meter is a separate
 * static stopwatch that logs through d.
 */
package fenrelia.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs through android.util.Log and appends each line, with a timestamp and its level, to the
 * log file set by init (the application's log file).
 */
public class Log {

    private static File sFile;
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** Sets the file every following line is appended to; null stops the file output. */
    public static void init(File file) {
        sFile = file;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        write("V", tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
        // In the file, the stack trace follows the message on new lines, as logcat shows it.
        write("E", tag, msg + '\n' + android.util.Log.getStackTraceString(t));
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (sFile == null) return;
        // true opens the file in append mode, so earlier lines stay.
        try (FileWriter w = new FileWriter(sFile, true)) {
            w.write(FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.w("Log", "cannot write " + sFile, e);
        }
    }

    /** Times a sequence of steps: start names it, each getLap logs the time since the last lap. */
    public static class Meter {
        /**
         * Static state, so there is one measurement at a time for the whole process, and a start
         * anywhere resets it.
         */
        private static String sName;
        private static long sLast;

        public static void start(String name) {
            sName = name;
            sLast = System.currentTimeMillis();
        }

        public static void getLap(String tag, String label) {
            long now = System.currentTimeMillis();
            // For example, a start at 1000 ms and a lap at 1250 ms logs 250 ms; the next lap
            // counts from 1250.
            d(tag, sName + " " + label + ": " + (now - sLast) + " ms");
            sLast = now;
        }
    }
}
