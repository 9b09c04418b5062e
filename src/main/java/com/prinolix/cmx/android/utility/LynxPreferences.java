/*
 * Stores the app's settings in one private SharedPreferences file through a process-wide instance.
 * init must run before getPreferences, which returns null until then. String getters return "" for
 * unset keys, except the device configuration, user key and sync workspace key, which use null.
 * Every write commits at once. setDeviceConfiguration also takes the user key and the SYNC
 * workspace key out of the configuration, so all three are stored and replaced together.
 */
package com.prinolix.cmx.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinolix.cmx.android.crypto.Workspace;
import com.prinolix.cmx.android.exception.LynxSpiceException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LTag;
import com.prinolix.cmx.android.network.models.DeviceConfiguration;

/**
 * The app's settings: ids, change ids, certificate pins, policy tags, the device configuration and the keys taken
 * from it.
 */
public final class LynxPreferences {

    private static final String PREFERENCES_NAME = "LynxPreferences";

    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_FIRST_CHANGE_ID = "firstChangeId";
    private static final String KEY_LAST_CHANGE_ID = "lastChangeId";
    private static final String KEY_LAST_POLLING_TIME = "lastPollingTime";
    private static final String KEY_SSL_CERT_PUBLIC_KEY = "sslCertPublicKey";
    private static final String KEY_NOT_SERVER_SSL_CERT_PUBLIC_KEY = "notServerSslCertPublicKey";
    private static final String KEY_DEVICE_CONFIGURATION = "deviceConfiguration";
    private static final String KEY_USER_KEY = "userKey";
    private static final String KEY_SYNC_WORKSPACE_KEY = "syncWorkspaceKey";
    private static final String KEY_DOWNLOAD_POLICY_TAG = "downloadPolicyTag";
    private static final String KEY_UPLOAD_POLICY_TAG = "uploadPolicyTag";
    private static final String KEY_VIEW_POLICY_TAG = "viewPolicyTag";

    /**
     * Replaced by every call to init; getPreferences only reads it.
     */
    private static LynxPreferences instance;

    private final SharedPreferences preferences;

    private LynxPreferences(final Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(final Context context) {
        instance = new LynxPreferences(context);
    }

    /**
     * @return the preferences, null before {@link #init(Context)}
     */
    public static LynxPreferences getPreferences() {
        return instance;
    }

    private String getString(final String key) {
        // An unset key reads as "", not null, so callers compare against empty strings.
        return preferences.getString(key, "");
    }

    private void putString(final String key, final String value) {
        // commit() writes synchronously, so the value is on disk when the call returns.
        preferences.edit().putString(key, value).commit();
    }

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void putDeviceId(final String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    public String getUserId() {
        return getString(KEY_USER_ID);
    }

    public void putUserId(final String userId) {
        putString(KEY_USER_ID, userId);
    }

    /**
     * True both for an unset id, which reads as "", and for an empty stored id.
     */
    public boolean isUserIdNullOrEmpty() {
        return TextUtils.isEmpty(getUserId());
    }

    public String getFirstChangeId() {
        return getString(KEY_FIRST_CHANGE_ID);
    }

    public void putFirstChangeId(final String changeId) {
        putString(KEY_FIRST_CHANGE_ID, changeId);
    }

    public String getLastChangeId() {
        return getString(KEY_LAST_CHANGE_ID);
    }

    public void putLastChangeId(final String changeId) {
        putString(KEY_LAST_CHANGE_ID, changeId);
    }

    public long getLastPollingTime() {
        // Reads 0 when no polling time has been stored.
        return preferences.getLong(KEY_LAST_POLLING_TIME, 0L);
    }

    public void putLastPollingTime(final long time) {
        preferences.edit().putLong(KEY_LAST_POLLING_TIME, time).commit();
    }

    public String getSSLCertPublicKey() {
        return getString(KEY_SSL_CERT_PUBLIC_KEY);
    }

    public void putSSLCertPublicKey(final String key) {
        putString(KEY_SSL_CERT_PUBLIC_KEY, key);
    }

    public String getNotServerSSLCertPublicKey() {
        return getString(KEY_NOT_SERVER_SSL_CERT_PUBLIC_KEY);
    }

    public void putNotServerSSLCertPublicKey(final String key) {
        putString(KEY_NOT_SERVER_SSL_CERT_PUBLIC_KEY, key);
    }

    public void putDownloadPolicyTag(final String tag) {
        putString(KEY_DOWNLOAD_POLICY_TAG, tag);
    }

    public void putUploadPolicyTag(final String tag) {
        putString(KEY_UPLOAD_POLICY_TAG, tag);
    }

    public void putViewPolicyTag(final String tag) {
        putString(KEY_VIEW_POLICY_TAG, tag);
    }

    /**
     * @return the stored device configuration, or a new one when none is stored
     */
    public DeviceConfiguration getDeviceConfiguration() {
        // A null default here tells "never stored" apart from an empty string.
        final String json = preferences.getString(KEY_DEVICE_CONFIGURATION, null);
        final DeviceConfiguration configuration = json == null ? null : Utility.parseJson(json, DeviceConfiguration.class);
        // Never returns null. A fresh DeviceConfiguration is returned when nothing is stored or
        // the stored JSON parses to null.
        return configuration != null ? configuration : new DeviceConfiguration();
    }

    /**
     * Stores the device configuration, the user key (first of the key stack) and the wrapped key of the SYNC
     * workspace.
     */
    public void setDeviceConfiguration(final DeviceConfiguration configuration, final boolean isCMKEnabled) {
        // Sets the flag on the caller's object before serializing it, so the stored JSON includes
        // it.
        configuration.setIsCMKEnabled(isCMKEnabled);
        String userKey = null;
        // Only the first entry of the key stack is the user key. A null or empty stack leaves
        // userKey null.
        if (configuration.getKeyStack() != null && configuration.getKeyStack().length > 0) {
            userKey = configuration.getKeyStack()[0].getKeyData();
        }
        String syncWorkspaceKey = null;
        if (configuration.getWorkspaces() != null) {
            // The loop doesn't stop at a match, so if several workspaces are SYNC, the last one's
            // key is kept.
            for (final Workspace workspace : configuration.getWorkspaces()) {
                // The constant comes first in equals, so a workspace with a null type simply
                // doesn't match.
                if (Constants.WS_TYPE_SYNC.equals(workspace.getWorkspaceType())) {
                    syncWorkspaceKey = workspace.getWsKey().getKeyData();
                }
            }
        }
        // All three values go through one editor and one commit. If writeJson throws, the chain
        // stops before commit and every earlier stored value stays. A null key value removes that
        // entry, because putString with null acts as remove.
        try {
            preferences.edit().putString(KEY_DEVICE_CONFIGURATION, Utility.writeJson(configuration))
                    .putString(KEY_USER_KEY, userKey).putString(KEY_SYNC_WORKSPACE_KEY, syncWorkspaceKey).commit();
        } catch (final LynxSpiceException e) {
            LLog.e(LTag.PREFERENCES, "Failed to store the device configuration", e);
        }
    }

    /**
     * @return the user key (base64), null when none is stored
     */
    public String getUserKey() {
        // A null default, unlike the "" that getString gives, so a missing key reads as null.
        return preferences.getString(KEY_USER_KEY, null);
    }

    /**
     * @return the SYNC workspace key wrapped with the user key (base64), null when none is stored
     */
    public String getSyncWorkspaceKey() {
        // Null when no configuration has been stored or it had no SYNC workspace.
        return preferences.getString(KEY_SYNC_WORKSPACE_KEY, null);
    }
}
