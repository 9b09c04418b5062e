package com.prinolix.cmx.android.logging;

import android.content.Context;
import android.os.Debug;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

/**
 * Configures Log4J with a file appender, and a logcat appender
 * while a debugger is connected.
 */
public final class ConfigureLog4J {
    public static final String LOGS_FOLDER_NAME = "Logs";
    /** The Constant MAX_LOG_FILES. */
    public static final int MAX_LOG_FILES = 12;
    
    /** The Constant LOG_APPENDER. */
    public static final String LOG_APPENDER = "%m%n";
    
    /** The Constant DEBUG_LOG_APPENDER. */
    public static final String DEBUG_LOG_APPENDER = "%t:%m%n";
    
    /** The Constant MAX_FILE_SIZE. */
    public static final long MAX_FILE_SIZE = 4194304;
    
    /** The Constant USE_LOG_APPENDER. */
    public static final boolean USE_LOG_APPENDER = true;
    
    /**
     * Created on the first call to getLogConfigurator and kept for the life of the process.
     */
    private static ConfigureLog4J instance;
    
    private String logFolderName;
    
    private ConfigureLog4J() {
        // Stays empty until configure runs. Before that, getLogFileName returns just the separator
        // plus "Connected.log".
        logFolderName = "";
    }
    
    public static ConfigureLog4J getLogConfigurator() {
        if (instance == null) {
            instance = new ConfigureLog4J();
        }
        return instance;
    }
    
    /**
     * Configure.
     */
    public void configure(final Context context) {
        // Resolves to <cache dir>/Connected/Logs, so the logs live in the app cache directory.
        logFolderName = context.getCacheDir() + File.separator 
                + LLog.APP_NAME + File.separator + LOGS_FOLDER_NAME;
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(getLogFileName());
        logConfigurator.setRootLevel(Level.TRACE);
        logConfigurator.setMaxBackupSize(MAX_LOG_FILES);
        // 4194304 bytes is 4 MiB per file. With 12 backups, rotation keeps at most 12 old files
        // plus the active one.
        logConfigurator.setMaxFileSize(MAX_FILE_SIZE);
        logConfigurator.setFilePattern(LOG_APPENDER);
        logConfigurator.setUseFileAppender(USE_LOG_APPENDER);
        // if we are in debug mode add the log cat output
        if (Debug.isDebuggerConnected()) {
            logConfigurator.setUseLogCatAppender(true);
            logConfigurator.setLogCatPattern(DEBUG_LOG_APPENDER);
        }
        logConfigurator.configure();
    }
  
    /**
     * Get the log file name.
     * 
     * @return fileName
     */
    public String getLogFileName() {
        return logFolderName + File.separator + LLog.APP_NAME + ".log";
    }
    
    /**
     * Gets the log folder.
     *
     * @return the log folder name
     */
    public String getLogFolderName() {
        return logFolderName;
    }

}
