package com.obvozo.prorestransfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide singleton. Every logging call does nothing until open() has created a writer.
 */
public enum Logger
{
    INSTANCE;

    Logger()
    {
        writer = null;
        warningCount = 0;
        errorCount = 0;
        enableDebugLogging = false;
    }

    // the API
    public void open(String destFolder)
    {
        // Reopening flushes and closes any current log and resets the warning and error counts to
        // zero.
        close();    // if open, close first

        File file = new File(destFolder, "prores-transfer-log.txt");
        try
        {
            // Creating the writer truncates an existing log. A destination folder that does not
            // exist yet is created first. If the file cannot be created, the exception is
            // swallowed and no header lines or path are set.
            file.getAbsoluteFile().getParentFile().mkdirs();
            writer = new PrintWriter(file);
            path = file.getAbsolutePath();
            add("Java version \"" + System.getProperty("java.version") + "\"");

            String runtime = System.getProperty("java.runtime.name");
            if (null == runtime || 0 >= runtime.length())
                runtime = "Unknown Runtime Environment";
            add(runtime + " (build " + System.getProperty("java.runtime.version") + ")");
            add(System.getProperty("java.vm.name") + " (build " + System.getProperty("java.vm.version") + ")");
            add(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));

            // check if creation of a file enables debug logging
            file = new File(destFolder, "prores-transfer-log-enable-debug.cfg");
            // Debug output is switched on only by a marker file in the destination folder. It is
            // checked again on every open.
            if (true == file.exists())
            {
                enableDebugLogging = true;
                add("enabled debug logging");
            }
            else enableDebugLogging = false;
        }
        catch (FileNotFoundException e) { }
    }

    // the API
    public void close()
    {
        if (null != writer)
        {
            writer.flush();
            writer.close();
            writer = null;
            path = null;
        }
        synchronized (this)
        {
            warningCount = 0;
            errorCount = 0;
        }
    }

    // the API
    public String getPath()
    {
        return path;
    }

    // the API
    public void add(String text)
    {
        if (null != writer)
        {
            Date date = new Date();
            // A new formatter is built per call instead of being shared across threads. "HH" is a
            // 24-hour clock, so 14:05:09 prints as 14:05:09.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            // The lock keeps each line whole and its counter update paired with it when several
            // threads log at once.
            synchronized (this)
            {
                text = "[" + sdf.format(date) + "]: " + text;
                writer.println(text);
            }
        }
    }

    // the API
    public void addWarning(String text)
    {
        if (null != writer)
        {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            synchronized (this)
            {
                text = "[" + sdf.format(date) + "]: " + "WARNING: " + text;
                writer.println(text);
                ++warningCount;
            }
        }
    }

    // the API
    public void addError(String text)
    {
        if (null != writer)
        {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            synchronized (this)
            {
                text = "[" + sdf.format(date) + "]: " + "ERROR: " + text;
                writer.println(text);
                ++errorCount;
            }
        }
    }

    // the API
    public void addDebug(String text)
    {
        // Debug lines are dropped unless the marker file existed when the log was opened.
        if (null != writer && true == enableDebugLogging)
        {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            synchronized (this)
            {
                text = "[" + sdf.format(date) + "]: " + "DEBUG: " + text;
                writer.println(text);
            }
        }
    }

    // the API
    public int getWarningCount()
    {
        // Reads take the same lock as the increments in addWarning and addError.
        synchronized (this)
        {
            return warningCount;
        }
    }

    // the API
    public int getErrorCount()
    {
        synchronized (this)
        {
            return errorCount;
        }
    }

    // the data
    private PrintWriter writer;
    private String path;
    private int warningCount;
    private int errorCount;
    private boolean enableDebugLogging;
}
