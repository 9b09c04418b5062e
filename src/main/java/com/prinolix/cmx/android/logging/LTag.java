package com.prinolix.cmx.android.logging;

/**
 * The Class LTag.
 */
public final class LTag {
    /**
     * Private Constructor to avoid utility class instantiation
     */
    private LTag() {
    }
    
    /** The tag sync. */
    public static final String SYNC = "SYNC";
    
    /** The tag notifications. */
    public static final String NOTIFICATIONS = "NOTIFICATIONS";
    
    /** The tag service main. */
    public static final String SERVICE_MAIN = "SERVICE_MAIN";
    
    /** The tag asset mgr. */
    public static final String ASSET_MGR = "ASSET_MANAGER";
    
    /** The Constant ASSET_MGR_DB. */
    public static final String ASSET_MGR_DB = "ASSER_MANAGER_DB";
    
    /** The tag ui. */
    public static final String UI = "UI";
    
    /** The tag upload. */
    public static final String UPLOAD = "UPLOAD";
    
    /** The tag upload entity. */
    public static final String UPLOAD_ENTITY = "UPLOAD.Entity";
    
    /** The tag sharing. */
    public static final String SHARING = "SHARING";
    
    /** The tag download. */
    public static final String DOWNLOAD = "DOWNLOAD";
    
    /** The tag service observer. */
    public static final String SERVICE_OBSERVER = "SERVICE_OBSERVER";
    
    /** The tag crypto. */
    public static final String CRYPTO = "CRYPTO";
    
    /** The tag network. */
    public static final String NETWORK = "NETWORK";
    
    /** The tag network telemetry. */
    public static final String NETWORK_TM = "NETWORK_TM";
    
    /** The tag utility. */
    public static final String UTILITY = "UTILITY";
    
    /** The tag root check. */
    public static final String ROOT_CHECK = "ROOT_CHECK";
    
    /** The tag policy. */
    public static final String POLICY = "POLICY";
    
    /** The tag preferences. */
    public static final String PREFERENCES = "PREFERENCES";
    
    /** The assertion tag. */
    public static final String ASSERT = "LYNX-ASSERT";
    
    /** The FileProvider tag. */
    public static final String FILE_PROVIDER = "FILE_PROVIDER";
    
}
