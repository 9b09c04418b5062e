/*
 * Holds one device's registration record as a Jackson-mapped bean and keeps a small registration
 * marker in the user preferences. Fields given initial values (status ACTIVE, deviceType MOBILE,
 * platformType ANDROID) keep them when a JSON payload leaves those properties out. createDevice
 * fills the descriptive fields. persist stores the name and a registration timestamp, and
 * resetDeviceRegistration overwrites both. isRegistered reads only the timestamp. A static table
 * turns device-creation error codes into string resource ids for display, with a fallback for
 * codes it does not hold.
 */
package com.prinolix.cmx.android.model;

import android.util.SparseIntArray;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.LynxContext;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL keeps null fields out of the written JSON, and ignoreUnknown lets a response carry
 * extra properties without failing the read.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Device {

	/**
	 * Preference keys shared by persist, resetDeviceRegistration and isRegistered, so all three
	 * must use the same names.
	 */
	public static final String PREF_DEVICE_NAME = "deviceName";
	public static final String PREF_DEVICE_REG_TIME = "deviceRegistrationTimeStamp";

	/**
	 * Allowed values for platformType; new instances start as ANDROID.
	 */
	public static final String PLATFORM_TYPE_ANDROID = "ANDROID";
	public static final String PLATFORM_TYPE_MAC = "MAC";
	public static final String PLATFORM_TYPE_WINDOWS = "WINDOWS";
	
	private String name;
	/**
	 * A new Device is ACTIVE until setStatus changes it; createDevice never touches this field.
	 */
	private DeviceStatus status = DeviceStatus.ACTIVE;
	private String userId;
	
	private DeviceType deviceType = DeviceType.MOBILE;
	private String deviceManufacturer;
	private String deviceModel;
	private String nativeIdentifier;
	private String operatingSystemName;
	private String operatingSystemVersion;
	private String agentVersion;
	private String platformType = PLATFORM_TYPE_ANDROID;
	
	private String deviceId;
	/**
	 * EntityType is kept apart from deviceType and is not part of toString.
	 */
	private EntityType type;
	private String sysCreatedWhen;
    private String sysModifiedWhen;
    private String sysDeletedWhen;

    private String version;
    
	public String getName() {
		return name;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(final DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public void setDeviceManufacturer(final String deviceManufacturer) {
		this.deviceManufacturer = deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(final String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getNativeIdentifier() {
		return nativeIdentifier;
	}

	public void setNativeIdentifier(final String nativeIdentifier) {
		this.nativeIdentifier = nativeIdentifier;
	}

	public String getOperatingSystemName() {
		return operatingSystemName;
	}

	public void setOperatingSystemName(final String operatingSystemName) {
		this.operatingSystemName = operatingSystemName;
	}

	public String getOperatingSystemVersion() {
		return operatingSystemVersion;
	}

	public void setOperatingSystemVersion(final String operatingSystemVersion) {
		this.operatingSystemVersion = operatingSystemVersion;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(final String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public void setName(final String name) {
		this.name = name;
	}
	
	public void setDeviceId(final String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setStatus(final DeviceStatus status) {
		this.status = status;
	}
	
	public void setType(final EntityType type) {
		this.type = type;
	}
	
	public void setUserId(final String userId) {
		this.userId = userId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

    public DeviceStatus getStatus() {
		return status;
	}

	public EntityType getType() {
		return type;
	}

	public String getUserId() {
		return userId;
	}
	
	public String getSysCreatedWhen() {
		return sysCreatedWhen;
	}

	public void setSysCreatedWhen(final String sysCreatedWhen) {
		this.sysCreatedWhen = sysCreatedWhen;
	}

	public String getSysModifiedWhen() {
		return sysModifiedWhen;
	}

	public void setSysModifiedWhen(final String sysModifiedWhen) {
		this.sysModifiedWhen = sysModifiedWhen;
	}

	public String getSysDeletedWhen() {
		return sysDeletedWhen;
	}

	public void setSysDeletedWhen(final String sysDeletedWhen) {
		this.sysDeletedWhen = sysDeletedWhen;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public String getPlatformType() {
		return platformType;
	}
	
	public void setPlatformType(final String platformType) {
		this.platformType = platformType;
	}

	/**
	 * Assigns fields directly and leaves status ACTIVE, platformType ANDROID and userId, deviceId,
	 * manufacturer, model and the sys timestamps null. A null type argument replaces the MOBILE
	 * default with null.
	 */
	public static Device createDevice(final String deviceName, final DeviceType type, 
			final String nativeIdentifier, final String operatingSystem, final String operatingSystemVersion, 
			final String agentVersion) {
		
		final Device device = new Device();
		device.name = deviceName;
		device.deviceType = type;
		device.nativeIdentifier = nativeIdentifier;
		device.operatingSystemName = operatingSystem;
		device.operatingSystemVersion = operatingSystemVersion;
		device.agentVersion = agentVersion;
		
		return device;
	}
	
	@Override
	public String toString() {
		// Lists every field except type and version.
		return "name: "+name+", status: "+status+", userId: "+userId+
				", deviceType: "+deviceType+", deviceManufacturer: "+deviceManufacturer+", deviceModel: "+deviceModel+
				", nativeIdentifier: "+nativeIdentifier+", operatingSystemName: "+operatingSystemName+
				", operatingSystemVersion: "+operatingSystemVersion+", agentVersion: "+agentVersion+
				", platformType: "+platformType+", deviceId: "+deviceId+", sysCreatedWhen: "+sysCreatedWhen+
				", sysModifiedWhen: "+sysModifiedWhen+", sysDeletedWhen: "+sysDeletedWhen;
	}

	/**
	 * Records the name and the current time in milliseconds as two separate editor commits, so the
	 * values are written one after the other rather than together.
	 */
	public void persist() {
        LynxContext.getAppContext().getUsersPreferencesManager().edit().putString(PREF_DEVICE_NAME, name).commit();
        LynxContext.getAppContext().getUsersPreferencesManager().edit().putLong(PREF_DEVICE_REG_TIME, (new Date()).getTime()).commit();
	}
	
	/**
	 * Writes -1, the same value isRegistered treats as absent, so isRegistered returns false
	 * afterwards; the name becomes an empty string.
	 */
	public static void resetDeviceRegistration() {
        LynxContext.getAppContext().getUsersPreferencesManager().edit().putLong(PREF_DEVICE_REG_TIME, -1).commit();
        LynxContext.getAppContext().getUsersPreferencesManager().edit().putString(PREF_DEVICE_NAME, "").commit();
	}
	
	/**
	 * Only the timestamp decides. A missing key defaults to -1 and counts as unregistered, while
	 * any other stored value, including 0, counts as registered.
	 */
	public static boolean isRegistered() {
		final long regTime = LynxContext.getAppContext().getUsersPreferencesManager().getLong(PREF_DEVICE_REG_TIME, -1);
		return regTime != -1 ? true : false;
	}
	
	//------- Device creation errors handling --------
	public static final int ERROR_CREATE_DEVICE_GENERAL = 1;
	/**
	 * Codes 1, 5 and 6 get no entry in ERRORS_MAP, so getErrorMsgId gives them the generic
	 * unknown-error message.
	 */
	public static final int ERROR_CREATE_DEVICE_TO_MANY_USER = 2;
	public static final int ERROR_CREATE_DEVICE_TO_MANY_CUSTOMER = 3;
	public static final int ERROR_CREATE_DEVICE_DEVICE_NOT_SUPPORTED_POLICY = 4;
	public static final int ERROR_CREATE_DEVICE_INVALID_ARGUMENT = 5;
	public static final int ERROR_CREATE_DEVICE_INTERNAL_SERVER_ERROR = 6;
	public static final int ERROR_CREATE_DEVICE_FORBIDDEN = 7;
	
	/**
	 * Maps an error code to a string resource id; only codes 2, 3, 4 and 7 are registered, in the
	 * static block below.
	 */
	private static SparseIntArray ERRORS_MAP = new SparseIntArray();
    static {
    	ERRORS_MAP.put(ERROR_CREATE_DEVICE_TO_MANY_USER, R.string.error_create_dev_too_many_user);
    	ERRORS_MAP.put(ERROR_CREATE_DEVICE_TO_MANY_CUSTOMER, R.string.error_create_dev_too_many_customer);
    	ERRORS_MAP.put(ERROR_CREATE_DEVICE_DEVICE_NOT_SUPPORTED_POLICY, R.string.error_create_dev_policy_restriction);
    	ERRORS_MAP.put(ERROR_CREATE_DEVICE_FORBIDDEN, R.string.error_create_dev_forbidden);
    }
	
    /**
     * SparseIntArray.get returns 0 for a missing key, and 0 is read as no message. For example,
     * code 6 gives 0 and becomes error_create_dev_unknown, while code 7 gives
     * error_create_dev_forbidden. This works because Android resource ids are never 0.
     */
    public static int getErrorMsgId(final int errorCode) {
    	int msgId = ERRORS_MAP.get(errorCode);
    	if (msgId == 0) {
    		msgId = R.string.error_create_dev_unknown; 
    	}
    	
    	return msgId;
    }

}
