/*
 * Collects static helpers that the app's sync and upload code shares, and it has no instance state
 * apart from the shared DecimalFormat used by formatSize. It maps file names to list icons and
 * builds the local download paths for each asset revision. It turns failed requests into Message
 * codes sent through a Messenger, and reads and writes JSON with Jackson. It also builds
 * RestTemplates that turn an authentication-challenge IOException into a 401 error, and adds
 * logging interceptors when debug is on.
 */
package com.prinolix.cmx.android.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.view.Menu;
import android.view.MenuItem;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.prinolix.cmx.android.exception.InvalidFileNameException;
import com.prinolix.cmx.android.exception.LynxSpiceException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.network.LynxSSLClientRequestFactory;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.Asset;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Utility class provide the useful functions.
 *
 */
public final class Utility {

    /**
     * Compared by exact string equality in handleAuthChallengeIOException, so any change to the
     * text means the 401 mapping stops matching.
     */
    private static final String AUTH_CHALENGE_ERROR = "Received authentication challenge is null";
    /**
     * Binary units, so KB = 1024, MB = 1,048,576 and GB = 1,073,741,824, kept as doubles so that
     * formatSize divides without integer truncation.
     */
    public static final double BASE = 1024.00;
    public static final double KB = BASE;
    public static final double MB = BASE * BASE;
    public static final double GB = BASE * BASE * BASE;
    /**
     * DecimalFormat is not thread-safe, which is why formatSize, its only user here, is
     * synchronized.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

    private Utility() {
    }
    
    /**
     * True for API level 18 and above, including 18 itself.
     */
    public static boolean isSDKgt18(){
    	return (Build.VERSION.SDK_INT >=18) ;
    }
    
    /**
     * True for API level 16 and above, including 16 itself.
     */
    public static boolean isSDKgt16(){
    	return (Build.VERSION.SDK_INT >=16) ;
    }

    /**
     * Parses the input file name to return the file extension at the end
     *
     * @param fileName file name including the type extension
     * @return the file extension
     * @throws InvalidFileNameException thrown if the fileName parameter is empty String
     */
    public static String getFileType(final String fileName) throws InvalidFileNameException {

        // Only the empty string is rejected; a null fileName fails here with a
        // NullPointerException.
        if (fileName.isEmpty()) {
            throw new InvalidFileNameException(fileName);
        }

        // Returns the text after the last dot, so "archive.tar.gz" gives "gz". A name with no dot
        // gives back the whole name, and "file." gives "file" because split drops trailing empty
        // strings.
        final String[] parts = fileName.split("\\.");

        return parts[parts.length - 1];
    }

    /**
     * Maps a file type extension to its list icon.
     *
     * @param fileType file type extension based on content or file extension
     * @return the icon resource id
     */
    public static int getDisplayIconFilename(final String fileType) {
        final List<String> imageFileExtensions = Arrays.asList("jpg", "jpeg", "jpe", "jif",
                "jfif", "jfi", "tiff", "tif", "png", "gif", "bmp", "dib", "webp", "psd",
                "cgm", "svg", "svgz");
        final List<String> videoFIleExtensions = Arrays.asList("3g2", "3gp", "asf", "asx",
                "avi", "flv", "mov", "mp4", "mpg", "rm", "swf", "vob", "wmv", "m4v");
        final List<String> audioFileExtensions = Arrays.asList("aif", "iff", "m3u", "m4a",
                "mid", "mp3", "mpa", "ra", "wav", "wma");
        final List<String> presentationFileExtensions = Arrays.asList("key", "pps", "ppt", "pptx");
        final List<String> documentFileExtentions = Arrays.asList("doc", "docx", "msg",
                "pages", "rtf", "txt", "wpd", "wps", "pdf", "log");
        final List<String> spreadSheetFileExtensions = Arrays.asList("xlr", "xls", "xlsx",
                "csv", "csvx");

        final List<String> settingsFileExtensions = Arrays.asList("dll", "ini", "conf", "config",
                "dat", "lnk", "setup", "settings", "properties", "sln");
        final List<String> archiveFileExtensions = Arrays.asList("zip", "rar", "tar", "gz",
                "tgz", "7z", "apk", "ipa", "pkg", "zlib", "msi", "exe", "jar", "chm", "iso");


        // The extension lists are matched case-sensitively against lower-case entries, so callers
        // must lower-case first as getIconImage does. For example, "PDF" matches nothing and gets
        // the plain icon.
        int icon = R.drawable.ic_listview_plain;

        // The checks run in order and the first list that holds the extension wins. Inside the
        // document group, "pdf" and "msg" get their own icons and every other document type shares
        // the txt icon.
        if (documentFileExtentions.contains(fileType)) {
            if (fileType.compareToIgnoreCase("pdf") == 0) {
                icon = R.drawable.ic_listview_document_pdf;
            } else if (fileType.compareToIgnoreCase("msg") == 0) {
                icon = R.drawable.ic_listview_document_msg;
            } else {
                icon = R.drawable.ic_listview_document_txt;
            }
        } else if (spreadSheetFileExtensions.contains(fileType)) {
            icon = R.drawable.ic_listview_document_xlsx;
        } else if (presentationFileExtensions.contains(fileType)) {
            icon = R.drawable.ic_listview_document_ppt;
        } else if (imageFileExtensions.contains(fileType)) {
            icon = R.drawable.ic_listview_image;
        } else if (audioFileExtensions.contains(fileType)) {
            icon = R.drawable.ic_listview_audio;
        } else if (videoFIleExtensions.contains(fileType)) {
            icon = R.drawable.ic_listview_video;
        } else if (archiveFileExtensions.contains(fileType)) {
            icon = R.drawable.ic_listview_document_zip;
        } else if (settingsFileExtensions.contains(fileType)) {
            icon = R.drawable.ic_listview_settings;
        } else {
            icon = R.drawable.ic_listview_plain;
        }

        return icon;
    }

    /**
     * Puts ":" before each element, so ["a","b"] gives ":a:b" and an empty list gives "".
     * convertStringToStack reverses this only if no element is empty or contains ':'.
     */
    public static String convertStackToString(final ArrayList<String> stack) {
        String stackString = "";
        for (final String str : stack) {
            stackString += ":" + str;
        }
        return stackString;
    }

    public static ArrayList<String> convertStringToStack(final String stackString) {
        ArrayList<String> strStack = new ArrayList<String>();

        // StringTokenizer skips empty tokens, so the leading ':' written by convertStackToString
        // is harmless. For example, ":a:b" gives ["a","b"].
        StringTokenizer st = new StringTokenizer(stackString, ":");

        while (st.hasMoreElements()) {
            strStack.add((String) st.nextElement());
        }
        return strStack;
    }

    public static String formEndpointUrl(final String address, final String port) {
        return "http://" + address + ":" + port + RequestConstants.getAPILocationV2();
    }

    public static String formSSLEndpointUrl(final String address, final String port) {
        return "https://" + address + ":" + port + RequestConstants.getAPILocationV2();
    }

    public boolean isTokenValid(final long tokenTimeInMilliSec) {
        final long currentTime = new Date().getTime();

        final long timeDiff = currentTime - tokenTimeInMilliSec;

        if (timeDiff >= 7200000 || timeDiff <= -7200000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses app-specific external storage when it is mounted and falls back to internal files
     * storage otherwise, so the returned root can change between calls as media is mounted or
     * removed.
     */
    public static String getStoragePath(final Context ctx) {
        String filesDirPath = "";

        final String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            filesDirPath = ctx.getExternalFilesDir(null).getAbsolutePath();
        } else {
            filesDirPath = ctx.getFilesDir().getAbsolutePath();
        }

        return filesDirPath;
    }

    public static String getCacheDir(final Context ctx) {
        return ctx.getCacheDir().getAbsolutePath();
    }

    /**
     * All download folders sit under "<storage>/downloads", with "sync" and "backup" subfolders
     * chosen by the public overloads below.
     */
    private static String getDownloadsPath(final Context ctx) {
        String downloads = getStoragePath(ctx);
        downloads += File.separator + "downloads";
        return downloads;
    }

    public static String getDownloadsPath(final Context context, boolean backup) {
        return backup ? getDownloadsBackupPath(context) : getDownloadsSyncPath(context);
    }

    public static String getDownloadsSyncPath(final Context ctx) {
        return getDownloadsPath(ctx) + File.separator + "sync";
    }

    public static String getDownloadsBackupPath(final Context ctx) {
        return getDownloadsPath(ctx) + File.separator + "backup";
    }


    /**
     * Delegates to the String overload with the revision number turned into text.
     */
    public static String createDownloadedFilePath(final String assetId, final long revisionsId, final String assetName) {
        return createDownloadedFilePath(assetId, String.valueOf(revisionsId), assetName);
    }

    /**
     * Builds a relative path "<last two chars of assetId>/<assetId>_<revision><extension>". For
     * example, assetId "abc123", revision 7 and name "photo.JPG" give "23/abc123_7.JPG". The
     * extension keeps its dot and its case, and it is empty when assetName is null or has no dot.
     */
    public static String createDownloadedFilePath(final String assetId, final String revisionsId, final String assetName) {
        final String path = getFolderFromAssetId(assetId);

        String extension = "";
        if (assetName != null) {
            final int idx = assetName.lastIndexOf(".");
            if (idx > -1) {
                extension = assetName.substring(idx);
            }
        }

        return path + File.separator + assetId + "_" + revisionsId + extension;
    }

    /**
     * Buckets files by the final two characters of the asset id and rejects null ids or ids
     * shorter than two characters.
     */
    public static String getFolderFromAssetId(final String assetId) {
        if (assetId == null)
            throw new IllegalArgumentException("assetId can't be null");
        if (assetId.length() < 2)
            throw new IllegalArgumentException("assetId lenght must be at least 2");
        return assetId.substring(assetId.length() - 2);
    }

    /**
     * Turns a failed request into one Message for the messenger. Explicit cancellations are only
     * logged and send nothing. For GET_CHANGES_NOTIFY every failure becomes SEND_API_FAILED
     * carrying only the request type. Otherwise the cause is checked, first unwrapping one
     * AccessTokenRefreshException level, and mapped to a what/arg1/arg2 code.
     */
    public static void handleException(SpiceException spiceException, RequestType type, final Messenger messenger) {
        final Throwable exception;
        if (spiceException instanceof RequestCancelledException) {
            LLog.i("UTILITY", "Request was canceled explicitly: " + type);
            return;
        } else {
            // Obtained only after the cancellation check, so a cancelled request does not take a
            // Message from the pool.
            final Message message = Message.obtain();

            if (type == RequestType.GET_CHANGES_NOTIFY) {
                message.arg1 = type.getValue();
                message.what = Constants.SEND_API_FAILED;
                sendMessage(messenger, message);
                return;
            }

            if (spiceException.getCause() instanceof AccessTokenRefreshException) {
                final AccessTokenRefreshException refreshException = (AccessTokenRefreshException) spiceException.getCause();
                exception = refreshException.getCause();
            } else {
                exception = spiceException.getCause();
            }

            // Device registration reports its errors through Device error codes in arg1 rather
            // than through the request type. Status 500, 403 and 400 have their own codes, while
            // 409, any other status and non-HTTP causes stay at the general create-device error.
            if (type == RequestType.REGISTER_DEVICE) {
                message.arg1 = Device.ERROR_CREATE_DEVICE_GENERAL;
                message.what = Constants.SEND_API_CREATE_DEVICE_FAILED;
                if (exception instanceof HttpClientErrorException) {
                    final HttpClientErrorException errorException = (HttpClientErrorException) exception;
                    final int status = errorException.getStatusCode().value();
                    switch (status) {
                        case 500:
                            message.arg1 = Device.ERROR_CREATE_DEVICE_INTERNAL_SERVER_ERROR;
                            message.what = Constants.SEND_API_CREATE_DEVICE_FAILED;
                            break;
                        case 403:
                            message.arg1 = Device.ERROR_CREATE_DEVICE_FORBIDDEN;
                            message.what = Constants.SEND_API_CREATE_DEVICE_FAILED;
                            break;
                        case 400:
                            message.arg1 = Device.ERROR_CREATE_DEVICE_INVALID_ARGUMENT;
                            message.what = Constants.SEND_API_CREATE_DEVICE_FAILED;
                            break;
                        case 409:
                            message.arg1 = Device.ERROR_CREATE_DEVICE_GENERAL;
                            message.what = Constants.SEND_API_CREATE_DEVICE_FAILED;
                            break;

                    }
                }
            } else if (exception instanceof HttpClientErrorException) {
                final HttpClientErrorException errorException = (HttpClientErrorException) exception;

                switch (errorException.getStatusCode().value()) {
                    // A 401 is sent under SEND_AUTHAPI_FAILED so that authentication failures can
                    // be handled apart from other errors. Every other status goes under
                    // SEND_API_FAILED with the status code itself in arg2.
                    case 401:// Login error
                        message.arg1 = type.getValue();
                        message.arg2 = 401;
                        message.what = Constants.SEND_AUTHAPI_FAILED;
                        break;
                    case 404:
                        message.arg1 = type.getValue();
                        message.arg2 = 404;
                        message.what = Constants.SEND_API_FAILED;
                        break;
                    default:
                        message.arg1 = type.getValue();
                        message.arg2 = errorException.getStatusCode().value();
                        message.what = Constants.SEND_API_FAILED;
                        break;
                }
            } else if (exception instanceof ResourceAccessException) {
                final ResourceAccessException errorException = (ResourceAccessException) exception;
                // Transport failures are told apart by the wrapped cause: unknown host gives arg2
                // 1, connection refused gives 3, a failed TLS handshake gives 6 and any other
                // access error gives 4.
                if (errorException.getCause() instanceof UnknownHostException) {
                    message.arg1 = type.getValue();
                    message.arg2 = 1;
                    message.what = Constants.SEND_API_FAILED;
                } else if (errorException.getCause() instanceof ConnectException) {
                    message.arg1 = type.getValue();
                    message.arg2 = 3;
                    message.what = Constants.SEND_API_FAILED;
                } else if (errorException.getCause() instanceof SSLHandshakeException) {
                    message.arg1 = type.getValue();
                    message.arg2 = 6;
                    message.what = Constants.SEND_API_FAILED;
                } else {
                    message.arg1 = type.getValue();
                    message.arg2 = 4;
                    message.what = Constants.SEND_API_FAILED;
                }
            } else {
                // Any cause that is neither an HTTP client error nor a resource-access error,
                // including a null cause, is reported with arg2 2.
                message.arg1 = type.getValue();
                message.arg2 = 2;
                message.what = Constants.SEND_API_FAILED;
            }

            sendMessage(messenger, message);
        }
    }

    /**
     * Returns whether the message was delivered. A null message, a null messenger or a
     * RemoteException are logged and give false instead of throwing.
     */
    public static boolean sendMessage(final Messenger messenger, final Message message) {

        if (message == null) {
            LLog.e("UTILITY", "sendMessage - failed, message is null");
            return false;
        }

        if (messenger == null) {
            LLog.e("UTILITY", "sendMessage - failed, target messenger is null, msg=" + message.what);
            return false;
        }

        try {
            messenger.send(message);
            return true;
        } catch (final RemoteException e) {
            LLog.e("UTILITY", "Failed to send message " + message.what, e);
        }

        return false;
    }

    /**
     * Gives null on malformed or unmappable JSON, so callers must null-check the result.
     */
    public static Asset readAsset(final String jsonString) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(jsonString, Asset.class);
        } catch (final JsonGenerationException e) {
            LLog.w("UTILITY", "Failed to read asset. ", e);
        } catch (final JsonMappingException e) {
            LLog.w("UTILITY", "Failed to read asset. ", e);
        } catch (final IOException e) {
            LLog.w("UTILITY", "Failed to read asset. ", e);
        }
        return null;
    }

    /**
     * Reads the cursor's current row, so the cursor must already be on a valid row. A type column
     * of 0 becomes "FOLDER" and any other value becomes "FILE". backupAssetFlag is copied only
     * when the column exists in the projection.
     */
    public static Bundle getDataBundle(final Cursor cursor, final long rId) {
        final Bundle data = new Bundle();
        data.putString("assetId", cursor.getString(cursor.getColumnIndex("assetId")));
        data.putString("name", cursor.getString(cursor.getColumnIndex("name")));
        if (cursor.getInt(cursor.getColumnIndex("type")) == 0)
            data.putString("type", "FOLDER");
        else
            data.putString("type", "FILE");
        data.putString("size", cursor.getString(cursor.getColumnIndex("size")));
        data.putString("modifiedWhen", cursor.getString(cursor.getColumnIndex("modifiedWhen")));
        data.putLong("revisionsId", rId);
        data.putInt("status", cursor.getInt(cursor.getColumnIndex("status")));
        if (cursor.getColumnIndex("backupAssetFlag") > -1)
            data.putInt("backupAssetFlag", cursor.getInt(cursor.getColumnIndex("backupAssetFlag")));
        return data;
    }

    /**
     * Fills the same keys as the cursor overload, apart from backupAssetFlag, which is never set.
     * A null asset gives an empty Bundle, and the size is stored as a decimal string so both
     * overloads produce the same kind of value.
     */
    public static Bundle getDataBundle(final Asset asset, final long rId) {
        final Bundle data = new Bundle();
        if (asset != null) {
            data.putString("assetId", asset.getAssetId());
            data.putString("name", asset.getName());
            if ("FOLDER".equalsIgnoreCase(asset.getType()))
                data.putString("type", "FOLDER");
            else
                data.putString("type", "FILE");
            data.putString("size", Long.toString(asset.getSize()));
            data.putString("modifiedWhen", asset.getModifiedWhen());
            data.putLong("revisionsId", rId);
            data.putInt("status", asset.getRevisionStatus());
        }
        return data;
    }

    /**
     * Request factories of any other type are left with their own timeouts.
     */
    public static void configureTimeouts(final RestTemplate template) {
        final ClientHttpRequestFactory rf = template.getRequestFactory();

        if (rf instanceof HttpComponentsClientHttpRequestFactory) {
            final HttpComponentsClientHttpRequestFactory factory = (HttpComponentsClientHttpRequestFactory) rf;

            //Set both Connection and Read Timeout to 1 minute.
            factory.setConnectTimeout(JsonSpiceService.CONNECTION_TIMEOUT);
            factory.setReadTimeout(60000);
        } else if (rf instanceof SimpleClientHttpRequestFactory) {
            final SimpleClientHttpRequestFactory factory = (SimpleClientHttpRequestFactory) rf;

            //Set both Connection and Read Timeout to 1 minute.
            factory.setConnectTimeout(JsonSpiceService.CONNECTION_TIMEOUT);
            factory.setReadTimeout(60000);
        }
    }

    /**
     * Each byte becomes two upper-case hex digits followed by a space, so {0x0A, (byte)0xFF} gives
     * "0A FF " with a trailing space. Negative bytes print as their unsigned value.
     */
    public static String byteArrayToHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    /**
     * Generic form of readAsset: it gives null on any parse or mapping failure.
     */
    public static <T> T parseJson(final String jsonString, final Class<T> templateClazz) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(jsonString, templateClazz);
        } catch (final JsonParseException e) {
            LLog.w("UTILITY", "Failed to parse json. ", e);
        } catch (final JsonMappingException e) {
            LLog.w("UTILITY", "Failed to parse json. ", e);
        } catch (final IOException e) {
            LLog.w("UTILITY", "Failed to parse json. ", e);
        }
        return null;
    }

    /**
     * Unlike parseJson, failures are not swallowed; each one is wrapped in a LynxSpiceException
     * with an empty message.
     */
    public static <T> String writeJson(T t) throws LynxSpiceException {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writer().writeValueAsString(t);
        } catch (final JsonGenerationException e) {
            throw new LynxSpiceException(e, "");
        } catch (final JsonMappingException e) {
            throw new LynxSpiceException(e, "");
        } catch (final IOException e) {
            throw new LynxSpiceException(e, "");
        }
    }

    /**
     * False when the connectivity service is missing or there is no active network. Otherwise it
     * is the active network's connected state.
     */
    public static boolean isNetworkAvailable(final Context context) {
        NetworkInfo networkInfo;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
                return networkInfo.isConnected();
        }
        return false;
    }
    
    /**
     * Counts both the large and extra-large screen-size buckets as tablets, because the masked
     * size values increase with screen size.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Picks the largest unit the size reaches and shows two decimals. For example, 1536 gives
     * "1.50 KB", 1048576 gives "1.00 MB" and 500 gives "500 bytes". The int cast is only reached
     * for values below 1024, so it cannot overflow, and negative sizes also land there.
     */
    public static synchronized String formatSize(final long size) {
        String formattedSize;
        if (size >= GB) {
            formattedSize = DECIMAL_FORMAT.format(size / GB) + " GB";
        } else if (size >= MB) {
            formattedSize = DECIMAL_FORMAT.format(size / MB) + " MB";
        } else if (size >= KB) {
            formattedSize = DECIMAL_FORMAT.format(size / KB) + " KB";
        } else {
            formattedSize = ((int) size) + " bytes";
        }

        return formattedSize;
    }

    /**
     * Needs strictly more free space than requested. Both int-returning StatFs values are widened
     * to long before they are multiplied, so large volumes do not overflow.
     */
    public static boolean checkSize(final String path, final long requiredSizeInBytes) {
        final StatFs stat = new StatFs(path);
        final long blockSize = stat.getBlockSize();
        final long availableBlocks = stat.getAvailableBlocks();
        final long availableSizeInBytes = blockSize * availableBlocks;
        return availableSizeInBytes > requiredSizeInBytes;
    }

    /**
     * A null argument is ignored and close failures are only logged, so this can be called in
     * finally blocks on streams that may never have opened.
     */
    public static void safeClose(final Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            LLog.d("UTILITY", "Could not close stream", e);
        }
    }

    /**
     * Despite its parameter name, this expects a name with an extension, which it lower-cases
     * before the lookup. An empty name falls back to "INVALID", which is in no list and so gives
     * the plain icon.
     */
    public static int getIconImage(final String assetId) {
        int icon;
        try {
            icon = Utility.getDisplayIconFilename(Utility.getFileType(assetId).toLowerCase());
        } catch (InvalidFileNameException e) {
            icon = Utility.getDisplayIconFilename("INVALID");
        }
        return icon;
    }
    
    /**
     * Only a connected mobile network counts as metered; Wi-Fi, any other network type and no
     * connection all return false.
     */
    public static boolean isNetworkMetered(final Context context) {
    	ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    	if (connectivityManager == null)
    		return false;
    	final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    	if (info != null && info.isConnected()) {
    	    if (info.getType() == ConnectivityManager.TYPE_WIFI) 
    	        return false;
    	    if (info.getType() == ConnectivityManager.TYPE_MOBILE) 
    	        return true;
    	}
    	return false;
    }
    /**
     * Gives null for null or non-numeric input instead of throwing, so callers can tell "absent"
     * from zero.
     */
    public static Integer parseInteger(String string){
        Integer integer = null;
        if(string == null) return null;
        try {
           integer = Integer.parseInt(string);
        } catch (NumberFormatException e1) {
            //Ignore invalid format.
        }
        return integer;
    }

    /**
     * Same contract as parseInteger but for long values.
     */
    public static Long parseLong(String string){
        Long value = null;
        if(string == null) return null;
        try {
            value = Long.parseLong(string);
        } catch (NumberFormatException e1) {
            //Ignore invalid format.
        }
        return value;
    }


    /**
     * Uses debug mode by default, so request and response logging and the custom error handler are
     * installed unless getRestTemplate(false) is called.
     */
    public static RestTemplate getRestTemplate() {
        return getRestTemplate(true);
    }

    public static RestTemplate getRestTemplate(boolean isDebug) {

        // The anonymous subclass passes every RestClientException through
        // handleRestClientException, so an authentication-challenge IOException reaches callers as
        // a 401 HttpClientErrorException.
        final RestTemplate restTemplate = new RestTemplate(true) {
            @Override
            protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback,
                    ResponseExtractor<T> responseExtractor) throws RestClientException {
                try {
                    return super.doExecute(url, method, requestCallback, responseExtractor);
                } catch (RestClientException e) {
                    throw handleRestClientException(e);
                }
            }
        };
        restTemplate.setRequestFactory(new LynxSSLClientRequestFactory());

        // Debug mode replaces the factory set just above with a buffering, intercepting wrapper
        // around a new LynxSSLClientRequestFactory.
        if(isDebug) debugRestTemplate(restTemplate);

        return restTemplate;
    }

    /**
     * Streams the file through SHA-1 in 1 KB chunks, so large files are never held in memory. The
     * 20-byte digest is returned as a 28-character Base64 string with no line breaks.
     */
    public static String calculateContentSignature(final File uploadFile) throws IOException {
        final MessageDigest messageDigesterSHA1;
        try {
            messageDigesterSHA1 = MessageDigest.getInstance("SHA1");
        } catch (final NoSuchAlgorithmException e) {
            LLog.e("UTILITY", "Exception while getting Digest", e);
            throw new IOException(e);
        }

        InputStream in = null;
        try{
            in = new FileInputStream(uploadFile);
            final byte[] buf = new byte[1024];
            int n;
            while((n = in.read(buf, 0, buf.length)) != -1) {
                messageDigesterSHA1.update(buf, 0, n);
            }
        } finally {
            // Runs even when opening or reading the file fails, and safeClose tolerates the null
            // stream left by a failed open.
            safeClose(in);
        }

        final byte[] rawContentSignature =  messageDigesterSHA1.digest();
        // Encode the SHA1 digest using Base64
        return android.util.Base64.encodeToString(rawContentSignature,
                        android.util.Base64.NO_WRAP);
    }
    /**
     * The buffering factory lets the logging interceptor read a response body while keeping it
     * readable for the message converters. The interceptor list is handed straight to the new
     * factory, and any interceptors already registered stay in front of the logger.
     */
    public static void debugRestTemplate(final RestTemplate restTemplate) {
        final List<ClientHttpRequestInterceptor> interceptorList = restTemplate.getInterceptors() == null ? new ArrayList<ClientHttpRequestInterceptor>()
            : restTemplate.getInterceptors();
        interceptorList.add(new RestTemplateLogInterceptor());
        restTemplate.setErrorHandler(new RestTemplateErrorHandler());
        restTemplate
            .setRequestFactory(new InterceptingClientHttpRequestFactory(
                new BufferingClientHttpRequestFactory(new LynxSSLClientRequestFactory()),
                interceptorList));
    }

    /**
     * Gives "[]" for null or empty headers; otherwise it delegates to the iterator form.
     */
    public static String headerToString(final HttpHeaders headers) {
        if (headers == null || headers.entrySet() == null || headers.entrySet().size() == 0)
            return "[]";

        return headerToString(headers.entrySet().iterator());
    }

    /**
     * Writes entries as "key=[values]" separated by ", " and hides the Authorization value, for
     * example "[Accept=[application/json], Authorization=[Bearer *************]]". The key match
     * is case-sensitive, and the loop returns once the iterator runs out.
     */
    public static String headerToString(final Iterator<Map.Entry<String, List<String>>> iterator) {
        if (iterator == null || !iterator.hasNext()) return "[]";
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (;;) {
            final Map.Entry<String, List<String>> entry = iterator.next();
            if (entry.getKey() == null) builder.append(entry);
            else if (entry.getKey().equals("Authorization")) {
                builder.append("Authorization=[Bearer *************]");
            } else builder.append(entry);
            if (!iterator.hasNext()) return builder.append("]").toString();
            builder.append(", ");
        }
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so the whole stream comes back as
     * one token. An empty stream gives "", and closing the Scanner also closes the stream.
     */
    public static String inputStreamToString(InputStream is) {
        final java.util.Scanner s = new Scanner(is);
        try {
            s.useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            s.close();
        }
    }

    /**
     * Passing status true disables the item and dims its icon to alpha 130. Passing false
     * re-enables it at full alpha 255. A menu without the item is left unchanged.
     */
    public static void toggleShareMenuState(final Menu menu, final boolean status,
            final int menuItemId) {
        final MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setEnabled(!status);
            if (!status) item.getIcon().setAlpha(0xFF);
            else item.getIcon().setAlpha(130);
        }
    }

    /**
     * Only the direct cause is checked. Any exception that is not recognised, including null, is
     * returned as it came.
     */
    public static RestClientException handleRestClientException(RestClientException exception) {
        if (exception != null) {
            final HttpClientErrorException clientError = handleAuthChallengeIOException(exception
                .getCause());
            if (clientError != null) return clientError;
        }
        return exception;

    }

    /**
     * Matches only an IOException whose message is exactly AUTH_CHALENGE_ERROR and builds a fresh
     * 401 for it; any other throwable gives null.
     */
    public static HttpClientErrorException handleAuthChallengeIOException(Throwable throwable) {
        if (!(throwable instanceof IOException)) return null;
        IOException error_exception = (IOException) throwable;
        if (!AUTH_CHALENGE_ERROR.equals(error_exception.getMessage())) return null;
        return new HttpClientErrorException(HttpStatus.UNAUTHORIZED);
    }
}
