package com.prinolix.cmx.android.logging;

import android.os.Build;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.utility.DateUtility;

import org.apache.log4j.Logger;

/**
 * The Class LLog log statements.
 * 
 */
public final class LLog {
    
    /** The <code>LOG_VERSION</code> written at the start of each log header */
    private static final int LOG_VERSION = 1;
    
    /** The <code>APP_NAME</code> written in each log header */
    public static final String APP_NAME = "Connected";
    
    /** The <code>PROCESS_ID</code> the pid written in each log header */
    private static final int PROCESS_ID = android.os.Process.myPid();
    
    /** The <code>HOST_NAME</code> used to differentiate the mobile device logs */
    private static final String HOST_NAME = Build.MODEL;
    
    /** The <code>AppLogger</code> singleton instance of LLog. */
    private static LLog instance;

    /** The <code>logLevel</code> logging level enum. */
    private static LogLevel level;
    
    /** The <code>logLevel</code> user preference variable. */
    public static final String PREFRENCES_LOG_LEVEL = "logLevel";
    
    /** The <code>log4j</code> */
    private Logger log4j;

    /**
    * Instantiates a new LLog.
    */
    private LLog() {
        // The logger is named after LLog until getLogger points it at a caller's name.
        log4j = Logger.getLogger(LLog.class);
        }

     /**
     * Gets the logger using the supplied name.
     *
     * @param klass the name of the logger
     * @return the logger
     */
     public static LLog getLogger(final String klass) {

        // There is one shared instance. Every call repoints its logger to klass, so the logger
        // name is always that of the latest caller.
        if (instance == null) {
            instance = new LLog();

            // Runs only when getLogger creates the instance. Unless setLogLevel ran first, INFO is
            // saved over any stored preference.
            setLogLevel(LogLevel.INFO.toString());
        }
        instance.log4j = Logger.getLogger(klass);

        return instance;
    }

     /**
     * setLogLevel set the log level for the lifecycle of this application.
     * 
     * @param logLevel : string represenation of log level
     */
     public static synchronized void setLogLevel(final String logLevel) {
        // The instance is set before the log call below, so the getLogger call inside i never
        // re-enters setLogLevel.
        if (instance == null) {
            instance = new LLog();
        }
        // valueOf needs the exact, case-sensitive constant name. An unknown name throws
        // IllegalArgumentException before anything is saved.
        level = LogLevel.valueOf(logLevel);
        // commit writes the preference synchronously. LynxContext must already hold the app
        // context.
        LynxContext.getAppContext().getUsersPreferencesManager().edit()
                .putString(PREFRENCES_LOG_LEVEL, logLevel).commit();
        // Passes the INFO check against the new level, so it is dropped when that level excludes
        // INFO.
        i(instance.log4j.getName(), "Log level set to : %1$s", logLevel);

     }

     /**
     * public static method to be used to determine if
     * this log statement is 'active'.
     *
     * @param lvl log level to test
     * @return true, if successful
     */
     public static boolean logEnabled(final LogLevel lvl) {
        if (level == null) { return true; }

        // Enabled when lvl's value is at most the current level's value. Example: 2 - 3 = -1, so
        // it logs. 4 - 3 = 1, so it is skipped.
        return (lvl.getValue() - level.getValue()) <= 0;
     }

     /**
     * Gets the loggable localized info.
     *
     * @return the loggable localized info
     */
     private String getLoggableLocalizedInfo() {
         // Produces e.g. "1 <date> <model> Connected <pid> [threadId=<tid>] ". The pid is fixed
         // when the class loads, but the thread id is read on every call.
         StringBuilder sb = new StringBuilder();
         sb.append(LOG_VERSION);
         sb.append(" ");
         sb.append(DateUtility.getCurrentDateInLoggingFormat());
         sb.append(" ");
         sb.append(HOST_NAME);
         sb.append(" ");
         sb.append(APP_NAME);
         sb.append(" ");
         sb.append(PROCESS_ID);
         sb.append(" [threadId=");
         sb.append(android.os.Process.myTid());
         sb.append("] ");

          return sb.toString();
      }
       
    /**
     * Fatal with args.
     *
     * @param klass the klass
     * @param message the message
     * @param args the args
     */
      public static void f(final String klass, final String message, Object ... args) {
          // The level is checked before getLogger, so disabled calls neither repoint the logger
          // nor build the message.
          if (logEnabled(LogLevel.FATAL)) {
              LLog.getLogger(klass).log(LogLevel.FATAL, message, null, args);
          }
      }
      
      /**
       * Fatal with Exception args.
       *
       * @param klass the klass
       * @param message the message
       * @param exception the exception
       * @param args the args
       */
      public static void f(final String klass, final String message, Exception exception, Object ... args) {
          // An Exception passed as the third argument picks this overload. It is attached as the
          // throwable, not used as a format argument.
          if (logEnabled(LogLevel.FATAL)) {
              LLog.getLogger(klass).log(LogLevel.FATAL, message, exception, args);
          }
      }

      /**
       * Error.
       *
       * @param klass the klass
       * @param message the message
       * @param args the args
       */
      public static void e(final String klass, final String message, Object ... args) {
          if (logEnabled(LogLevel.ERROR)) {
              LLog.getLogger(klass).log(LogLevel.ERROR, message, null, args);
          }
      }
      
      /**
       * Error with Exception argument support.
       *
       * @param klass the klass
       * @param message the message
       * @param exception the exception
       * @param args the args
       */
      public static void e(final String klass, final String message, Exception exception, Object ... args) {
          if (logEnabled(LogLevel.ERROR)) {
              LLog.getLogger(klass).log(LogLevel.ERROR, message, exception, args);
          }
      }

      /**
       * Warn.
       *
       * @param klass the klass
       * @param message the message
       * @param args the args
       */
      public static void w(final String klass, final String message, Object ... args) {
          if (logEnabled(LogLevel.WARN)) {
              LLog.getLogger(klass).log(LogLevel.WARN, message, null, args);
          }
      }
      
      /**
       * Warn.
       *
       * @param klass the klass
       * @param message the message
       * @param exception the exception
       * @param args the args
       */
      public static void w(final String klass, final String message, Exception exception, Object ... args) {
          if (logEnabled(LogLevel.WARN)) {
              LLog.getLogger(klass).log(LogLevel.WARN, message, exception, args);
          }
      }

      /**
       * Info.
       *
       * @param klass the klass
       * @param message the message
       * @param args the args
       */
      public static void i(final String klass, final String message, Object ... args) {
          if (logEnabled(LogLevel.INFO)) {
              LLog.getLogger(klass).log(LogLevel.INFO, message, null, args);
          }
      }
      
      /**
       * Info.
       *
       * @param klass the klass
       * @param message the message
       * @param exception the exception
       * @param args the args
       */
      public static void i(final String klass, final String message, Exception exception, Object ... args) {
          if (logEnabled(LogLevel.INFO)) {
              LLog.getLogger(klass).log(LogLevel.INFO, message, exception, args);
          }
      }

      /**
       * Debug.
       *
       * @param klass the klass
       * @param message the message
       * @param args the args
       */
      public static void d(final String klass, final String message, Object ... args) {
          if (logEnabled(LogLevel.DEBUG)) {
              LLog.getLogger(klass).log(LogLevel.DEBUG, message, null, args);
          }
      }
      
      /**
       * Debug.
       *
       * @param klass the klass
       * @param message the message
       * @param exception the exception
       * @param args the args
       */
      public static void d(final String klass, final String message, Exception exception, Object ... args) {
          if (logEnabled(LogLevel.DEBUG)) {
              LLog.getLogger(klass).log(LogLevel.DEBUG, message, exception, args);
          }
      }

      /**
       * Trace.
       *
       * @param klass the klass
       * @param message the message
       * @param args the args
       */
      public static void t(final String klass, final String message, Object ... args) {
          if (logEnabled(LogLevel.TRACE)) {
              LLog.getLogger(klass).log(LogLevel.TRACE, message, null, args);
          }
      }
      
      /**
       * Trace.
       *
       * @param klass the klass
       * @param message the message
       * @param exception the exception
       * @param args the args
       */
      public static void t(final String klass, final String message, Exception exception, Object ... args) {
          if (logEnabled(LogLevel.TRACE)) {
              LLog.getLogger(klass).log(LogLevel.TRACE, message, exception, args);
          }
      }
      
      /**
       * Log.
       *
       * @param level the level
       * @param message the message
       * @param exception the exception
       * @param args the args
       */
      private void log(final LogLevel level, final String message, Exception exception, Object ... args) {
          StringBuilder sb = new StringBuilder();
          sb.append("<");
          sb.append(level.toString());
          sb.append("> ");
          sb.append(getLoggableLocalizedInfo());
          // With args, the whole line, header included, becomes the format string. A literal '%'
          // in the message must then be written "%%".
          sb.append(message);
          try {
              // Without args the text is not formatted, so a '%' passes through unchanged.
              if (args.length == 0) {
                  log4jLog(level, sb.toString(),exception);
              } else {
                  log4jLog(level, String.format(sb.toString(), args),exception);
              }
          } catch (Exception e) {
              // On a formatting failure, such as a missing argument, an error with the cause is
              // logged instead, and the intended line is lost.
              log4j.error("error: formatting of log message failed", e);
            }
       }

      /**
       * Log4j log.
       *
       * @param level the level of the log
       * @param arg the argument sent from the logging method
       * @param exception the exception, may be null
       */
      private void log4jLog(final LogLevel level, final Object arg, Exception exception) {
          // Each level maps to the log4j method of the same name. ConfigureLog4J sets the root
          // level to TRACE, so filtering effectively happens in logEnabled.
          switch (level) {
              case FATAL:
                  if (exception != null) { 
                      log4j.fatal(arg, exception); 
                  } else {
                      log4j.fatal(arg);
                  }
                  break;
              case ERROR:
                  if (exception != null) { 
                      log4j.error(arg, exception); 
                  } else {
                      log4j.error(arg);
                  }
                  break;
              case WARN:
                  if (exception != null) { 
                      log4j.warn(arg, exception); 
                  } else {
                      log4j.warn(arg);
                  }
                  break;
              case INFO:
                  if (exception != null) { 
                      log4j.info(arg, exception); 
                  } else {
                      log4j.info(arg);
                  }
                  break;
              case DEBUG:
                  if (exception != null) { 
                      log4j.debug(arg, exception); 
                  } else {
                      log4j.debug(arg);
                  }
                  break;
              case TRACE:
                  if (exception != null) { 
                      log4j.trace(arg, exception); 
                  } else {
                      log4j.trace(arg);
                  }
                  break;
              // A LogLevel without a case here is not written.
              default:
                  break;
          }
      }
}
