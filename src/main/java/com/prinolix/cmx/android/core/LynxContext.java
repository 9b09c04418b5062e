/*
 * Holds the process-wide state of the app and sets it up when the process starts. onCreate stores
 * the static instance, then prepares preferences, logging and the crash handler, starts and binds
 * the observer service, records whether the network is metered and configures the request
 * constants. The database helper and device settings are created lazily under the object's lock,
 * and the backup workspace keys are guarded by the map's own lock. The metered flag, foreground
 * flag and observer service are volatile, so a write on one thread is seen by readers on others;
 * the other fields are plain.
 */
package com.prinolix.cmx.android.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.db.LynxDatabaseHelper;
import com.prinolix.cmx.android.logging.ConfigureLog4J;
import com.prinolix.cmx.android.logging.CrashHandler;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.model.DeviceSettings;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.policy.PolicyConnectionType;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: state shared by the services and the UI of the app's single process.
 */
public class LynxContext extends Application {

    /**
     * Assigned in onCreate, so getAppContext returns null for any caller that runs before it.
     */
    private static LynxContext instance;

    private LynxDatabaseHelper databaseHelper;
    private DeviceSettings deviceSettings;
    private Device device;
    private List<Device> userDevices;
    private Device currentlyBrowsedBackupDevice;
    /**
     * Keyed by device id; every access synchronizes on the map itself because a HashMap is not
     * thread-safe.
     */
    private final Map<String, UnwrappedKey> wrappedBackupWorkspaceKeys = new HashMap<String, UnwrappedKey>();
    private String temporaryServerPublicKey;
    private volatile boolean meteredConnection;
    private volatile boolean appInForground;
    /**
     * Set by the binder callback and cleared when the service disconnects; volatile so other
     * threads reading it see the latest value.
     */
    private volatile LynxObserverService observerService;

    private final ServiceConnection observerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type leaves observerService null.
            if (service instanceof LynxObserverService.LynxObserverBinder) {
                observerService = ((LynxObserverService.LynxObserverBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // getObserverService returns null from here until onServiceConnected runs again.
            observerService = null;
        }
    };

    public static LynxContext getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the setup steps below, so any of them that reaches getAppContext gets
        // this object.
        instance = this;
        LynxPreferences.init(this);
        ConfigureLog4J.getLogConfigurator().configure(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Reads the saved level name from the default preferences, falling back to the name of
        // INFO when none is stored.
        LLog.setLogLevel(getUsersPreferencesManager().getString(LLog.PREFRENCES_LOG_LEVEL, LogLevel.INFO.toString()));

        final Intent observerIntent = new Intent(this, LynxObserverService.class);
        // startService keeps the service running on its own, while bindService with
        // BIND_AUTO_CREATE delivers the binder to observerConnection later, so getObserverService
        // is still null when onCreate returns.
        startService(observerIntent);
        bindService(observerIntent, observerConnection, BIND_AUTO_CREATE);

        // Initial value only; setIsMeteredConnection replaces it later.
        setIsMeteredConnection(Utility.isNetworkMetered(this));
        // getDeviceSettings creates the settings object on first use, so this call may be the one
        // that builds it.
        RequestConstants.setAPILocation(getDeviceSettings().getLynxApiLocation());
        RequestConstants.reload();
    }

    /**
     * The one database helper, shared by the content provider and the raw SQL. The provider is created before
     * {@link #onCreate()}.
     */
    public synchronized LynxDatabaseHelper getDatabaseHelper() {
        // Synchronized lazy creation means concurrent first callers share one helper instead of
        // each opening their own.
        if (databaseHelper == null) {
            databaseHelper = new LynxDatabaseHelper(this);
        }
        return databaseHelper;
    }

    public SharedPreferences getUsersPreferencesManager() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public synchronized DeviceSettings getDeviceSettings() {
        // Created on first call under the same lock, so all callers get the same settings object.
        if (deviceSettings == null) {
            deviceSettings = new DeviceSettings();
        }
        return deviceSettings;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * @return the user's PC devices, null until they have been fetched
     */
    public List<Device> getUserDevices() {
        return userDevices;
    }

    public void setUserDevices(List<Device> userDevices) {
        this.userDevices = userDevices;
    }

    public Device getCurrentlyBrowsedBackupDevice() {
        return currentlyBrowsedBackupDevice;
    }

    public void setCurrentlyBrowsedBackupDevice(Device device) {
        currentlyBrowsedBackupDevice = device;
    }

    public void putWrappedBackupWorkspaceKey(String deviceId, UnwrappedKey key) {
        synchronized (wrappedBackupWorkspaceKeys) {
            wrappedBackupWorkspaceKeys.put(deviceId, key);
        }
    }

    public UnwrappedKey getWrappedBackupWorkspaceKey(String deviceId) {
        synchronized (wrappedBackupWorkspaceKeys) {
            return wrappedBackupWorkspaceKeys.get(deviceId);
        }
    }

    public void removeWrappedBackupWorkspaceKey(String deviceId) {
        synchronized (wrappedBackupWorkspaceKeys) {
            wrappedBackupWorkspaceKeys.remove(deviceId);
        }
    }

    /**
     * Keeps the public key of a server certificate accepted without saving it to the preferences.
     */
    public void setTemporaryServerPublicKey(String key) {
        temporaryServerPublicKey = key;
    }

    public void setIsMeteredConnection(boolean metered) {
        meteredConnection = metered;
    }

    public PolicyConnectionType isMeteredConnection() {
        // Converts the stored flag to the policy type: true gives METERED, false gives NONMETERED.
        return meteredConnection ? PolicyConnectionType.METERED : PolicyConnectionType.NONMETERED;
    }

    public boolean isAppInForground() {
        return appInForground;
    }

    public void setAppInForground(boolean inForground) {
        appInForground = inForground;
    }

    /**
     * @return the observer service, null until it is bound
     */
    public LynxObserverService getObserverService() {
        return observerService;
    }
}
