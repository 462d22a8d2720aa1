/*
 * Static logger with the five android.util.Log levels. Each call either forwards to
 * android.util.Log or, in file mode, builds a line such as "14:03:07 I/net:ok" and appends it to a
 * file whose name carries a date suffix. The mode is fixed to file here, so every message goes to
 * the file.
 */
package com.lorredor.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LOG {
    private static final String LOG_MODE_CONSOLE = "console";
    public static final String LOG_MODE_FILE = "file";
    /**
     * Private and assigned only here, so the console branch of each level method is never taken as
     * shown.
     */
    private static String logMode = LOG_MODE_FILE;
    /**
     * Path below the SD card root; writeFileLog appends a date part and ".log" to it.
     */
    private static String logFileName = "/com.lorredor.kqjhq/log/LOGFILE";

    public static void i(String tag, String msg) {
        if (logMode.equals(LOG_MODE_CONSOLE)) {
            Log.i(tag, msg);
        } else {
            // Only the time of day goes into the line, because the date is already part of the
            // file name.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
            String message = sDateFormat.format(new Date()) + " I/" + tag
                    + ":" + msg;
            writeFileLog(message);
        }

    }

    public static void e(String tag, String msg) {
        if (logMode.equals(LOG_MODE_CONSOLE)) {
            Log.e(tag, msg);
        } else {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
            String message = sDateFormat.format(new Date()) + " E/" + tag
                    + ":" + msg;
            writeFileLog(message);
        }
    }

    public static void v(String tag, String msg) {
        if (logMode.equals(LOG_MODE_CONSOLE)) {
            Log.v(tag, msg);
        } else {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
            String message = sDateFormat.format(new Date()) + " V/" + tag
                    + ":" + msg;
            writeFileLog(message);
        }

    }

    public static void w(String tag, String msg) {
        if (logMode.equals(LOG_MODE_CONSOLE)) {
            Log.w(tag, msg);
        } else {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
            String message = sDateFormat.format(new Date()) + " W/" + tag
                    + ":" + msg;
            writeFileLog(message);
        }

    }

    public static void d(String tag, String msg) {
        if (logMode.equals(LOG_MODE_CONSOLE)) {
            Log.d(tag, msg);
        } else {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
            String message = sDateFormat.format(new Date()) + " D/" + tag
                    + ":" + msg;
            writeFileLog(message);
        }

    }

    /**
     * The first ten characters of Utils.getDate() become the file-name suffix, giving
     * "/com.lorredor.kqjhq/log/LOGFILE" + prefix + ".log", so lines sharing that prefix land in
     * one file. A shorter string would throw StringIndexOutOfBoundsException.
     */
    private static void writeFileLog(String log) {
        String path = FileManager.getSDCardPath() + logFileName
                + Utils.getDate().substring(0, 10) + ".log";
        FileManager.saveLogAppend(log, path);
    }
}
