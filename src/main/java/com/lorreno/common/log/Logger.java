/*
 * Sends every log line to android.util.Log and, once setLogFile has named a file, to that file as
 * well. d, w and e each log to logcat first and then call write. write stamps the line with the
 * time and either appends it or, when the line would push the file past maxBytes, rewrites the
 * file holding only that line. setLogFile and write share logFile and maxBytes and both lock on
 * the class, so lines never interleave in the file and a file switch never lands mid-line.
 */
package com.lorreno.common.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log facade of the SDK. Every line goes to android.util.Log and, once setLogFile has named a
 * file, is appended to that file too. When the file reaches its size limit it is started afresh.
 */
public class Logger {

    /**
     * Null until setLogFile succeeds; while it is null, write returns at once and lines reach only
     * logcat.
     */
    private static File logFile;
    private static long maxBytes;

    /**
     * @param path      file to append to; its folder is created when missing
     * @param maxBytes  size at which the file is emptied before the next line
     * @param n         number of files kept; one file is kept whatever the value
     */
    public static synchronized void setLogFile(String path, int maxBytes, int n) {
        File file = new File(path);
        File dir = file.getParentFile();
        // When the folder is missing and cannot be made, the previous file and limit stay in
        // force.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.w("Logger", "cannot create log folder " + dir);
            return;
        }
        logFile = file;
        Logger.maxBytes = maxBytes;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (logFile == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + "/" + tag + ": " + msg + "\n";
        boolean append = logFile.length() + line.length() <= maxBytes;
        try (FileWriter writer = new FileWriter(logFile, append)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w("Logger", "cannot write log file: " + e);
        }
    }
}
