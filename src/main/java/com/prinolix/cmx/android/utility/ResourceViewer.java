package com.prinolix.cmx.android.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.prinolix.cmx.android.MainActivity;
import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.exception.InvalidFileNameException;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.upload.UploadManager;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceViewer {

	/**
	 * mappedStrings backs getMimeType and mappedErrors backs getMappedErrors; their contents come
	 * from those classes, not from this one.
	 */
	private static ActivityMap mappedStrings = new ActivityMap();
	private static MapErrorMessages mappedErrors = new MapErrorMessages();
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, Integer> mappedUploadErrors = new HashMap<Integer, Integer>();
	/**
	 * Keyed by request type; only UPLOAD_FILE is registered, so getMappedRequestError returns 0
	 * for every other type.
	 */
	private static final Map<RequestType, Map<Integer, Integer>> ERRORS;

	static {
		mappedUploadErrors.put(UploadManager.UPLOAD_ERROR_GENERIC,
				R.string._upload_failed_error);
		mappedUploadErrors.put(UploadManager.UPLOAD_ERROR_FAILED_TO_READ_FILE,
				R.string._upload_failed_error);
		mappedUploadErrors.put(UploadManager.UPLOAD_ERROR_FILE_NOT_FOUND,
				R.string._upload_failed_error);
		mappedUploadErrors.put(UploadManager.UPLOAD_ERROR_NO_UPLOAD_ID,
				R.string._upload_failed_error);
		mappedUploadErrors.put(UploadManager.UPLOAD_ERROR_SIGNATURE_CALCULATION_FAILED,
				R.string._upload_failed_error);
		// Only this code has its own message; the five codes above all share the generic upload
		// failure string.
		mappedUploadErrors.put(UploadManager.UPLOAD_ERROR_RETRY_FROM_BRIEFCASE,
				R.string._upload_failed_error_upload_from_briefcase);

		ERRORS = new HashMap<RequestType, Map<Integer, Integer>>();
		ERRORS.put(RequestType.UPLOAD_FILE, mappedUploadErrors);
	}

	public static String getMimeType(String fileName) {
		return mappedStrings.getMimeType(fileName);
	}

	public static Intent getIntentType(String mimeType, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uri), mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent getGenericIntent(String uri)
			throws FileNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uri), "application/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static void viewFile(String uri, Activity activity, String fileName,
			boolean isReadOnly) throws FileNotFoundException,
			InvalidFileNameException {
		Intent intent = getIntentType(getMimeType(Utility.getFileType(fileName)), uri);
		// Tags the intent with a boolean extra whose key is this app's package name; the fallback
		// intent below carries the same tag.
		intent.putExtra(MainActivity.class.getPackage().getName(),
				true);
		// setFlags replaces the whole flag set, so the CLEAR_TOP flag from getIntentType does not
		// carry over; read-only grants read access, otherwise read and write.
		if (isReadOnly) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		try {
			// Validating the intent not to pick up the same application which
			// will lead view to fail
			validateIntent(intent, activity);
			// Reached only when validateIntent did not throw; if startActivity itself finds no
			// handler, its ActivityNotFoundException lands in the same fallback.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					activity,
					String.format(
							"%s %s %s",
							activity.getString(R.string.no_application_available_to_view_),
							fileName,
							activity.getString(R.string._file_type_launching_application_list)),
					Toast.LENGTH_SHORT).show();
			Intent genericIntent = getGenericIntent(uri);
			genericIntent.putExtra(
					MainActivity.class.getPackage().getName(),
					true);
			if (isReadOnly) {
				genericIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				genericIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			// If this also finds no handler, the second toast names the URI instead of the file
			// name; viewFile never rethrows ActivityNotFoundException to its caller.
			try {
				activity.startActivity(genericIntent);
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(
						activity,
						String.format(
								"%s %s %s",
								activity.getString(R.string.no_application_available_to_view_),
								uri,
								activity.getString(R.string._file_type)),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/***
     * Throws ActivityNotFoundException if no activity list is returned for the intent,
     * or if the only activity handling it is this application's MainActivity.
     * @param intent
     * @param activity
     */
	@SuppressWarnings("SuspiciousMethodCalls")
    private static void validateIntent(Intent intent, Activity activity)
    {
        // get activity list
        List<ResolveInfo> info_list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // if info list is valid
        if (info_list != null)
        {
        	// if the total number of application handlers are only one
            if (info_list.size() == 1)
            {
            	// getting the activity info
                ActivityInfo info = info_list.get(0).activityInfo;
                
                // Throws only when exactly one handler exists and it is MainActivity. With two or
                // more handlers, or an empty list, the intent is left for startActivity to
                // resolve.
                if (info.name != null)
                {
                	// if the only handler is this application's MainActivity
                    if (info.name.equals(MainActivity.class.getCanonicalName())){
                    	throw(new ActivityNotFoundException());
                    }
                }
            }
        }
        else{
        	throw(new ActivityNotFoundException());	
        }
    }
	


	/**
	 * Delegates to mappedErrors; the returned ID comes from that class's own table.
	 */
	public static int getMappedErrors(int errorCode) {
		return mappedErrors.getErrorMsgId(errorCode);
	}

	/**
	 * Returns 0 when the request type has no table or the code is not in it, so callers test for
	 * 0. For example, (UPLOAD_FILE, UPLOAD_ERROR_RETRY_FROM_BRIEFCASE) gives the briefcase message
	 * ID, while (UPLOAD_FILE, UPLOAD_ERROR_GENERIC) gives _upload_failed_error.
	 */
	public static int getMappedRequestError(RequestType key, int errorCode) {

		if (!ERRORS.containsKey(key)) {
			return 0;
		}

		Map<Integer, Integer> source = ERRORS.get(key);

		if (source.containsKey(errorCode)) {
			// Unboxing is safe because containsKey confirmed the entry and every stored value is a
			// non-null resource ID.
			return source.get(errorCode);
		}

		return 0;
	}

	

}
