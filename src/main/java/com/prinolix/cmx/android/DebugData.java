package com.prinolix.cmx.android;

import android.content.Context;
import android.widget.Toast;

import com.prinolix.cmx.android.logging.ConfigureLog4J;
import com.prinolix.cmx.android.logging.CrashHandler;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Gathers debugging material in the app storage folder: a copy of the database, plus one zip
 * holding the log files, the crash files and that copy.
 */
public class DebugData
{
    private static final String ZIP_LOG_FILE_NAME = "lynx_log.zip";
	private final Context context;
	private final File databaseSrc;
	private final File databasePath;
	private final File zipPath;

    public DebugData(Context ctx, File dbsrc) {
        context = ctx;

        databaseSrc = dbsrc;
        databasePath = new File(Utility.getStoragePath(context)+"/"+"lynx_database.db");
        zipPath = new File(Utility.getStoragePath(context)+File.separator+ZIP_LOG_FILE_NAME);
    }

    /**
     * Copies the database to the storage folder and zips it together with the log and crash files.
     *
     * @return true if the zip file was written
     */
    public boolean
    save()
    {
    	//Save a DB into the storage folder
    	File dir = new File(Utility.getStoragePath(context));
    	// mkdirs returns false when the folder already exists, so this logs only if the folder is
    	// still missing afterwards. The save goes on either way; a missing folder then shows up as
    	// an IOException when the zip is opened.
    	if((! dir.mkdirs()) && (! dir.exists())){
            LLog.d("LYNX-ASSERT", "DebugData - Failed to create folder: %s", dir.getAbsolutePath());
        }
    	// The copy runs before zipping because the zip reads databasePath.
    	saveDB(new File(Utility.getStoragePath(context)+"/"+"lynx_database.db"));


    	//Zip the log file
        ZipOutputStream zip = null;
        try {
            // create a new ZipOutputStream
            zip = new ZipOutputStream(new FileOutputStream(zipPath.getAbsolutePath()));
            //Backup the log files
            zipFolder(zip, ConfigureLog4J.getLogConfigurator().getLogFolderName());

            // A failure inside either folder is caught in zipFolder and only shown as a toast, so
            // the later steps still run.
            zipFolder(zip, CrashHandler.getCrashDirPath());

            //Backup database
            zipFile(zip, databasePath, Utility.getStoragePath(context));

            // Closing here writes the end of the zip. An error from this close reports the save as
            // failed instead of being swallowed by safeClose.
            zip.close();
            return true;

        } catch (IOException e) {

            showToast(R.string._save_log_failed, e.getLocalizedMessage());
            return false;

        } finally {
            // Covers the early-exit paths; after a successful close, this is a second close call.
            Utility.safeClose(zip);
        }
    }

    /**
     * Copies the source database to the database path in the storage folder.
     *
     * @param dst
     * @return true if the copy succeeded
     */
    private boolean saveDB(File dst){
    	// Copies in 1 KB chunks. read returns -1 only at end of file. A toast reports success or
    	// failure, and the result is returned.
    	boolean ret = false;
		FileInputStream fis = null;
    	FileOutputStream fos = null;
    	try {
    		fis = new FileInputStream(databaseSrc);
    		fos = new FileOutputStream(databasePath);
    		byte[] buf = new byte[1024];
    		int len;
    		while ((len = fis.read(buf, 0, 1024)) > -1) {
    			fos.write(buf, 0, len);
    		}
    		ret = true;
            showToast(R.string._save_log_db_saved);
    	} catch (FileNotFoundException e) {
            showToast(R.string._save_log_db_failed, e.getLocalizedMessage());
    		ret = false;
    	} catch (IOException e) {
            showToast(R.string._save_log_db_failed, e.getLocalizedMessage());
    		ret = false;
    	}finally {
    		Utility.safeClose(fis);
			Utility.safeClose(fos);
    	}
    	return ret;
    }

    /**
     * Adds each direct child of the folder under a name relative to folderPath. Any exception
     * shows a toast and skips the rest of this folder, but the caller carries on.
     */
    private void zipFolder(ZipOutputStream out, String folderPath) {
        try {
            final File inFolder = new File(folderPath);

            final File[] files = inFolder.listFiles();

            for (final File file : files) {

                zipFile(out, file, folderPath);

            }
        } catch (final Exception e) {

            showToast(R.string._save_log_failed, e.getLocalizedMessage());

        }
    }
    
    /**
     * Streams one file into a new zip entry in 2 KB chunks. The entry stays open until the next
     * putNextEntry or close. A failure to close the input is only logged, so it cannot replace an
     * earlier exception.
     */
    private void zipFile(ZipOutputStream out, File file, String folderPath) throws IOException {

        byte[] buf = new byte[2048];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);

            // folderPath must prefix the file path, with one separator after it. For example,
            // "/a/logs" and "/a/logs/app.log" give the entry "app.log".
            out.putNextEntry(new ZipEntry(file.getPath().substring(folderPath.length()+1)));

            int len;

            while (-1 != (len = in.read(buf))) {

                out.write(buf, 0, len);

            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LLog.d("LYNX-ASSERT", "Could not close stream");
                } 
            }
        }
    }

    /**
     * The detail text is appended straight after the resource string with no separator.
     */
    private void showToast(int resId, String str) {
        String msg = context.getResources().getString(resId);
        Toast.makeText(context, msg + str, Toast.LENGTH_LONG).show();
    }
    
    private void showToast(int resId) {
        showToast(resId, "");
    }

    /**
     * Returns the zipped log file.
     *
     * @return
     */
    public File
    getLogFile(){
    	return zipPath;
    }

    public File
    getDatabaseFile(){
        return databasePath;
    }
}
