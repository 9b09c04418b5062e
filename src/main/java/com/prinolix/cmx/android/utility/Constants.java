/*
 * Holds shared values for the app: name and email validation patterns, the polling interval,
 * Bundle keys, and the integer codes carried in Message.what between the service and its clients.
 * It also defines the main menu pages and storage names. Only the two compiled patterns and the
 * menu labels are worked out at runtime.
 */
package com.prinolix.cmx.android.utility;

import android.content.res.Resources;

import com.prinolix.cmx.android.R;

import java.util.regex.Pattern;

public final class Constants {

    public static final boolean DEBUG_MODE = true;

    private Constants() {
    }

    //Folder name pattern
    private static final String FILE_FOLDER_NAME_PATTERN = "[\\\\/:*?\"<>|]";
    /**
     * Matches one character from the set backslash, slash, colon, asterisk, question mark, double
     * quote, angle brackets and pipe, so find() on a name detects any forbidden character.
     */
    public static final Pattern ILLEGAl_FILE_FOLDER_NAME_PATTERN = Pattern.compile(FILE_FOLDER_NAME_PATTERN);
    //Pattern for email
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+'_!#$%&'*/=?`{|}~^]+(\\.[_A-Za-z0-9-'_!#$%&'*/=?`{|}~^]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    /**
     * Poll interval 60 minutes "frequency"
     */
    public static final int POLL_INTERVAL = 60 * 60000;

    /**
     * Top level folder for filesystem to create
     */
    public static final String TOP_LEVEL_FOLDER_NAME = "Connected files";

    /**
     * message keys for Service
     */
    public static final String MSG_ASSET_NAME = "assetName";
    /**
     * UploadManager writes MSG_RESPONSE and MSG_STRING_VALUE1 after a commit, and MSG_PARENT_ID,
     * MSG_ASSET_NAME and MSG_MESSAGE_CODE on a conflict.
     */
    public static final String MSG_ASSET_ID = "assetId";
    public static final String MSG_RESPONSE = "response";
    public static final String MSG_REVISION_ID = "revId";
    public static final String MSG_MESSAGE_CODE = "messageCode";
    public static final String MSG_PARENT_ID = "parentId";
    public static final String MSG_STRING_VALUE1 = "stringValue1";
    public static final String MSG_ASSET_ID2 = "assetId2";
    public static final String MSG_SEARCH_FILTER = "filter";
    public static final String MSG_HANDLE_CONFLICT = "handleConflict";
    public static final String MSG_IS_PERMANENT_CHANGE = "isPermanentChange";
    public static final String MSG_BACKUP_ASSET_FLAG = "backupAssetFlag";

    /**
     * Message types for Service
     */
    //request
    public static final byte DOWNLOAD_FILE = 1;
    /**
     * Request codes run from 0 to 24 and stay below the response codes, which start at 30. They
     * are declared as byte and widen to int when stored in Message.what.
     */
    public static final byte BROWSE_FOLDER = 0;
    public static final byte USER_LOGIN = 3;
    public static final byte USER_LOGOUT = 4;
    public static final byte GET_AUTH_PROVIDER = 5;
    public static final byte GET_AUTH_TOKEN = 6;
    public static final byte CANCEL_REQUEST = 7;
    public static final byte GET_REFRESH_TOKEN = 8;
    public static final byte UPLOAD_FILE = 9;
    public static final byte BROWSE_BRIEFCASE = 12;
    public static final byte DELETE_ASSET_BRIEFCASE = 13;
    public static final byte BROWSE_FILES = 14;
    public static final byte CANCEL_GET_AUTH_PROVIDER = 15;
    public static final byte DELETE_ASSETS_SERVER = 16;
    public static final byte BROWSE_MASTER_VIEW = 17;
    public static final byte INIT_SYNC = 18;
    public static final byte SHOW_SETTINGS = 20;
    public static final byte CANCEL_REQUEST_POLICY_VIOLATED = 21;
    public static final byte BROWSE_DEVICE = 22;
    public static final byte BROWSE_DEVICE_FOLDER = 23;
    public static final byte SYNC_CHANGES = 24;

    //response - errors
    public static final byte SEND_UPLOAD_COMMIT_POST_WORK = 38;
    /**
     * Response codes mix byte values from 30 to 44 with int values from 200 to 308. Every code in
     * this group and the result group below is distinct, so a receiver can switch on Message.what
     * without ambiguity.
     */
    public static final byte SEND_DOWNLOAD_FAILED_GENERIC = 42;
    public static final byte SEND_DOWNLOAD_FAILED_FILE_DELETED = 41;
    public static final byte SEND_DOWNLOAD_FAILED_CONFLICT = 40;
    public static final byte SEND_GET_POLICIES_FAILED = 39;
    public static final byte SEND_UPLOAD_FAILED = 37;
    public static final byte SEND_BLOCK_NOT_FOUND = 36;
    public static final byte SEND_UPLOAD_FAILED_CONFLICT = 35;
    public static final int SEND_DEVICE_DELETED = 308;
    public static final int SEND_GET_CHANGES_FAILED = 219;
    public static final int SEND_REFRESH_TOKEN_FAILED = 214;
    public static final int SEND_AUTHPROVIDER_URL_FAILED = 209;
    public static final int SEND_ASSETS_DELETE_FAILED = 211;
    public static final int SEND_FOLDER_CREATE_FAILED = 302;
    public static final byte SEND_API_CREATE_DEVICE_FAILED = 33;
    public static final byte SEND_API_FAILED_CRITICAL = 32;
    public static final byte SEND_API_FAILED = 31;
    public static final byte SEND_AUTHAPI_FAILED = 30;
    public static final int SEND_GET_DEVICE_CONFIG_FAILED = 221;

    // response
    public static final byte SEND_APP_DATA_DELETED = 44;
    public static final byte SEND_UPLOAD_FINISHED = 43;
    public static final int SEND_GET_USER_DEVICES_FAILED = 218;
    public static final int SEND_GET_USER_DEVICES_SUCCESS = 217;
    public static final int SEND_GET_CURRENT_USER_SUCCESS = 216;
    public static final int SEND_GET_CHANGES_SUCCESS = 220;
    public static final int SEND_CREATE_SHARE_FAILED = 304;
    public static final int SEND_CREATE_SHARE_SUCCEED = 303;
    public static final int SEND_DB_OUT_OF_SYNC = 305;
    public static final int SEND_SYNC_FEATURE_DISABLED = 307;
    public static final int SEND_MODIFIED_ASSET_DELETED = 306;
    public static final int SEND_TOP_LEVEL_FOLDER_FAILED_TO_CREATE = 213;
    public static final int SEND_UPLOAD_PROGRESS = 206;
    public static final int SEND_REGISTRATION_COMPLETE = 204;
    public static final int SEND_AUTH_REFRESH_TOKEN = 205;
    public static final int SEND_AUTH_TOKEN = 203;
    public static final int SEND_BACKGROUND_ACTIVITY_ID = 202;
    public static final int SEND_DOWNLOAD_PROGRESS = 201;
    public static final int SEND_AUTHPROVIDER_URL = 200;
    public static final int SEND_ASSETS_DELETE_OK = 210;
    public static final int SEND_FOLDER_CREATED_NOT_PERMANENT = 215;
    public static final int SEND_FOLDER_CREATED = 301;
    public static final int SEND_APICALL_RESULT = 300;
    public static final int SEND_DEVICE_REGISTERED = 207;
    public static final int SEND_TOP_LEVEL_FOLDER_LOADED = 208;
    public static final int SEND_KMS_CERT_NOT_SETUP = 222;
    public static final int SEND_PENDING_DELETE_TARGET_DEVICE = 223;

    /**
     * This separate group, numbered 101 to 108, stays clear of the request and response ranges
     * above.
     */
    public static final int BROWSE_ASSET = 101;
    public static final int DOWNLOAD_ASSET = 102;
    public static final int POLL_FOR_CHANGES = 103;
    public static final int UPLOAD_ASSET = 104;
    public static final int CREATE_FOLDER_ASSET = 105;
    public static final int CHECK_FOLDER_EXISTS = 106;
    public static final int PREVIEW_FILE = 107;
    public static final int GET_USER_DEVICES_WORKSPACES = 108;
    /**
     * Numeric keys for the two workspace kinds, matching WS_TYPE_BACKUP and WS_TYPE_SYNC by name.
     * Their values 0 and 1 coincide with BROWSE_FOLDER and DOWNLOAD_FILE.
     */
    public static final int WS_KEY_BACKUP = 0;
    public static final int WS_KEY_SYNC = 1;

    public static final String WS_TYPE_BACKUP = "BACKUP";
    public static final String WS_TYPE_SYNC = "SYNC";

    /**
     * main menu pages
     */
    public enum LynxMainMenu {
        /**
         * Each page's position equals its declaration order, 0 to 2, so ordinal() and
         * getPosition() agree; resourceId names the page's label string.
         */
        MENU_FILES(R.string.menu_page_files, 0), MENU_BRIEFCASE(R.string.menu_page_briefcase, 1), MENU_SETTINGS(R.string.menu_page_settings, 2);

        private final int resourceId;
        private final int pos;

        private LynxMainMenu(int resId, int pos) {
            this.resourceId = resId;
            this.pos = pos;
        }

        public int getResourceId() {
            return resourceId;
        }

        public int getPosition() {
            return pos;
        }

        /**
         * Labels come out in position order and are resolved from res on every call, so index i
         * holds the label of the page at position i. A new constant must be added here as well.
         */
        public static String[] getEntries(Resources res) {
            return new String[]{res.getString(MENU_FILES.getResourceId()), res.getString(MENU_BRIEFCASE.getResourceId()), res.getString(MENU_SETTINGS.getResourceId())};
        }
    }

    /**
     * file types
     */
    public static final String INVALID_FILE_TYPE = "INVALID";

    // ************* storage constants
    public static final String LYNX_BACKUP_DIR = "backup";

    /**
     * LYNX_BACKUP_DIR and LYNX_SYNC_DIR are the lowercase forms of WS_TYPE_BACKUP and
     * WS_TYPE_SYNC.
     */
    public static final String LYNX_SYNC_DIR = "sync";

    public static final String LYNX_SYNC_POLICY_FILE = "syncpolicy";

    public static final String LYNX_SHARING_POLICY_FILE = "sharingpolicy";

    public static final String LYNX_DOWNLOADS_DIR = "downloads";
}
