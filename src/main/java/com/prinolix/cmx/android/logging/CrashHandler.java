/*
 * Writes each uncaught exception to a timestamped text file under the app cache folder, then
 * passes the exception on to the handler that was the default when this object was built. The
 * constructor creates the crash folder and stores it in a static field, so getCrashDirPath needs
 * at least one instance to exist first. Each crash file holds a device and network summary line,
 * the stack trace, and a logcat dump limited to the tags in TAGS. The saved default handler is
 * called whether writing the file succeeds or fails, so normal crash handling still runs.
 */
package com.prinolix.cmx.android.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;

import com.prinolix.cmx.android.utility.DateUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class CrashHandler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** Last Crash filename template. */
    private static final String CRASH_FILENAME_TEMPLATE = "crash_";
    private static final String TAG = "CrashHandler";
    /**
     * Logcat tags whose output is copied into the crash file; every other tag is silenced by the
     * command built in uncaughtException.
     */
    private static final List<String> TAGS = new LinkedList<>(); 
    static {
        TAGS.add("RIP-CMXAndroidApp");
    }
    
    /** The crash dir. */
    private static File crashDir = null;
    
    /** The crashfile. */
    private File crashfile = null;
    
    /** The Constant CRASH_FOLDER_NAME. */
    public static final String CRASH_FOLDER_NAME = "CrashReports";
    
    /** The default ueh. */
    private final Thread.UncaughtExceptionHandler defaultUEH;
    
    /** The m context. */
    private final Context mContext;
    
    /**
     * Crash handler.
     *
     * @param context the context
     */
    public CrashHandler(Context context) {
        mContext = context;
        // Read once at construction; if this object is later installed as the default, this field
        // still holds the earlier handler, so delegation does not loop back here.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // crashDir is static, so each new instance replaces the path that getCrashDirPath returns.
        crashDir = new File(context.getCacheDir() + File.separator
                + LLog.APP_NAME + File.separator + CRASH_FOLDER_NAME);
        crashDir.mkdirs();
    }
    
    /**
     * Writes device info, the stack trace and the tagged logcat output
     * to a crash file, then hands over to the default handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LLog.e(TAG,"Inside crash handler!");
        // Epoch milliseconds name the file; a timestamp of 12345 gives crash_12345.txt.
        String timestamp = String.valueOf(System.currentTimeMillis());
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        // The trace has already been copied into stacktrace, so closing the writer here loses
        // nothing.
        printWriter.close();
        String filename = (CRASH_FILENAME_TEMPLATE + timestamp).concat(".txt");

        crashfile = new File(crashDir, filename);
        FileWriter fileWriter = null;
        BufferedReader bufferedReader = null;
        try {
            // Flags of 0 ask only for basic package data; versionName is the only field read from
            // it.
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(),
                    0);

            ConnectivityManager manager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // The network part falls back to "NONE" when there is no active network info.
            String appInfo = String
                    .format("Model: %s, SDK: %d, Current network: %s AppVersion: %s, Time: %s\n\n",
                            Build.MODEL, Build.VERSION.SDK_INT,
                            ((manager.getActiveNetworkInfo() != null) ? manager.getActiveNetworkInfo()
                                    .getTypeName()
                                    : "NONE"), pi.versionName,
                            DateUtility.getCurrentDateInLoggingFormat());
            crashfile.createNewFile();
            fileWriter = new FileWriter(crashfile);
            fileWriter.write(appInfo);
            fileWriter.write(stacktrace);
            fileWriter.write("\n\n");
            // -d dumps the current buffer and exits, so the read loop below ends; *:S silences all
            // tags, then each TAGS entry adds tag:V, giving "logcat -d *:S RIP-CMXAndroidApp:V ".
            String cmd = "logcat -d *:S ";

            for (String tag : TAGS) {
                cmd += tag + ":V ";
            }
            Process process = Runtime.getRuntime().exec(cmd);
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process
                            .getInputStream()));
            String readLine = null;

            while ((readLine = bufferedReader.readLine()) != null) {
                fileWriter.write(readLine + "\n");
            }
            bufferedReader.close();
            fileWriter.close();

            // Reached only after the whole file has been written and closed.
            defaultUEH.uncaughtException(t, e);
        } catch (Exception exc) {
            // Any failure, such as a missing package, a file error or a failed exec, is logged and
            // still delegated, so the crash file may be left partial or empty.
            LLog.e(TAG,"Crash handler failed!", exc);
            defaultUEH.uncaughtException(t, e);
        } finally {
            cleanUp(fileWriter, bufferedReader);
        }
    }

    /**
     * Gets the crash dir path.
     *
     * @return the crash dir path
     */
    public static String getCrashDirPath() {
        // crashDir starts null, so this throws NullPointerException until a CrashHandler has been
        // constructed.
        return crashDir.getAbsolutePath();
    }

    /**
     * Clean up.
     *
     * @param fileWriter the file writer
     * @param bufferedReader the file reader
     */
    private void cleanUp(FileWriter fileWriter,
            BufferedReader bufferedReader) {
        // Each stream is checked for null because an earlier step may have failed before it was
        // opened; closing one already closed above does nothing.
        try {
            if (fileWriter != null) {
                fileWriter.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        } catch (IOException e) {
            LLog.e(TAG,"Crash handler failed!", e);
        }
    }
    
}
