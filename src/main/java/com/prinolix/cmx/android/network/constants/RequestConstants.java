/*
 * Builds the REST paths and URLs the client sends to the gateway, all from one mutable base,
 * API_LOCATION, which setAPILocation sets. getServerAddress cuts the "/api/v2/" segment off that
 * base to get the server root. Most getters add a version segment (v2 or v3) and a path template
 * to that root on each call, so they follow a new base at once. A smaller group of string fields
 * is built from the base only at class load and in reload(), so after the base changes, reload()
 * must run before their getters return new values.
 */
package com.prinolix.cmx.android.network.constants;

/**
 * This class contains all constants related to REST requests sent to mobile gateway
 * 
 * 
 */

public final class RequestConstants {
    
    /**
     * Starts as "", so every field built from it while the class loads is only a relative path,
     * including the ones built through getServerAddress(). Fields such as REQUEST_NEW_FOLDER join
     * their path straight onto this value with no separator added.
     */
    private static String API_LOCATION = "";
    
    /**
     * Besides serving as a version prefix, this exact segment is what getServerAddress searches
     * the base for to find where the server root ends.
     */
    private static final String API_LOCATION_V2 = "/api/v2/";
    
    private static final String API_LOCATION_V3 = "/api/v3/";

    /**
     * Used only by getUnwrapKeyRequestURL, which joins it to a separately supplied KMS base rather
     * than to API_LOCATION.
     */
    private static final String KMS_API_LOCATION_V1 = "/v1/";
    /**
     * Header name for authorization.
     */
    private static final String AUTH_HEADER_KEY = "Authorization";

    /**
     * Computed once, when the class is initialised. reload() recomputes this field and the other
     * cached fields after the base changes.
     */
    private static String REQUEST_GET_COMPILED_POLICIES_FILTER = 
            API_LOCATION + "policies/compiled?mode={mode}&groupId={groupId}&query={query}";

    /**
     * Complete URL for requesting fedauth provider service
     */
    private static String REQUEST_GET_AUTH_PROVIDER = 
            getServerAddress() + API_LOCATION_V3 + 
            "oauth2/authorize?response_type={responseType}&redirect_uri={redirectUri}" +
            "&client_id={clientId}&email_address={emailAddress}";
    
    /**
     * Complete URL for getting auth token service
     */
    private static String REQUEST_GET_TOKEN = 
            getServerAddress() + API_LOCATION_V3 + "oauth2/token";
    
    /**
     * Complete URL for getting current user
     */
    private static String REQUEST_GET_CURRENT_USER = getServerAddress() + 
            API_LOCATION_V3 + "users/current";
    
    /**
     * Holds no version segment; getListOfWorkspaces places it under v3 at call time.
     */
    private static final String REQUEST_LIST_WORKSPACES = 
            "users/{userId}/mobileworkspaces";
    
    /**
     * getListOfDevices places this under v2, unlike workspaces, which go under v3.
     */
    private static final String REQUEST_LIST_DEVICES = 
            "users/{userId}/devices";
     
    /**
     * Unlike the public SEARCH_USERS, this form passes the search and sort values with no encoded
     * braces around them.
     */
    private static String REQUEST_SEARCH_USERS = API_LOCATION + 
            "users?limit={limit}&query={search}&skip={skip}&sort={sort}";
    
    private static String REQUEST_FILE_UPLOAD = API_LOCATION + "files/uploads";
    
    private static String REQUEST_NEW_FOLDER = API_LOCATION + "folders";
    
    private static String REQUEST_DELETE_FOLDER = API_LOCATION + "folders/{assetId}?recursive={recursive}";
    
    private static String REQUEST_CREATE_SHARE = API_LOCATION + "shares";
    
    private static String REQUEST_ACCESS_INFORMATION = API_LOCATION + "access?emailAddress={email}";

    private static String REQUEST_DELETE_FILE = API_LOCATION + "files/{assetId}";

    /**
     * Not built on API_LOCATION. getDeleteAsset puts the server root and v2 in front of it on
     * every call.
     */
    private static String REQUEST_DELETE_ASSET = "assets/{assetId}?recursive={recursive}";

    //Cancel an upload
    private static String REQUEST_ASSET_UPLOAD_CANCEL = "assets/uploads/{uploadId}";

    //New assets upload
    private static String REQUEST_ASSET_UPLOAD_ONE_SHOT = "assets";
    //Upload new block 
    private static String REQUEST_ASSET_UPLOAD_BLOCK = "assets/uploads/{uploadId}/{blockNumber}";
    //Initiate new upload
    private static String REQUEST_ASSET_UPLOAD_INITIATE = "assets/uploads";
    //get what blocks already exists
    private static String REQUEST_ASSET_UPLOAD_BLOCKS_METADATA = "assets/uploads/{uploadId}/blocks/metadata";

    //Commit the blocks
    private static String REQUEST_ASSET_UPLOAD_COMMIT = "assets/uploads/{uploadId}/commit";

    private static final String REQUEST_DEVICE_CONFIGURATION = "devices/current/config";

    private static final String REQUEST_NOTIFICATIONS_OPTIONS_WEBSOCKETS = 
            "notifications/options/websockets";

    //Change API Key provider API
    private static final String REQUEST_CMK_NONCE = "cmk/nonce";

    private static final String REQUEST_ASSET_METADATA = 
            "assets/{assetId}/revisions/{revId}/metadata?include={include}";

    private static final String REQUEST_DOWNLOAD_BLOCK = "assets/{assetId}/revisions/{revId}/blocks/{blockNumber}";

    private static final String REQUEST_UNWRAP_KEY = "keys/unwrap";

    /**
     * Bare relative forms with no server root or version segment. The caller must add a base,
     * whereas the private REQUEST_* fields for the same endpoints already carry one.
     */
    public static final String GET_AUTH_PROVIDER = 
            "oauth2/authorize?response_type={responseType}&redirect_uri={redirectUri}" +
                    "&client_id={clientId}&email_address={emailAddress}";
    
    public static final String GET_AUTH_TOKEN = "oauth2/token";
    
    public static final String GET_CURRENT_USER = "users/current";
    
    /**
     * %7B and %7D are percent-encoded braces, so the query carries literal braces around the
     * search and sort values while {search} and {sort} stay as placeholders.
     */
    public static final String SEARCH_USERS = "users?limit={limit}&query=%7Bsearch:{search}" + 
            "%7D&skip={skip}&sort=%7B{sort}%7D";
    
    public static final String GET_SYNC_CHILD_ASSETS = 
            "assets/{assetId}/children?include={include_param}&workspaceType={workspace}";
    
    /**
     * The top-level listing takes the plural workspaceTypes parameter, while the child listing
     * takes workspaceType.
     */
    public static final String GET_SYNC_TOP_LEVEL_ASSETS = 
            "assets?include={include_param}&workspaceTypes={workspace}";
    
    /**
     * The backup forms are the sync forms plus a deviceId parameter.
     */
    public static final String GET_BACKUP_CHILD_ASSETS = 
            "assets/{assetId}/children?include={include_param}&workspaceType={workspace}" + 
            "&deviceId={deviceId}";
    
    public static final String GET_BACKUP_TOP_LEVEL_ASSETS = 
            "assets?include={include_param}&workspaceTypes={workspace}&deviceId={deviceId}";
    
    public static final String GET_SYNC_CHANGES = "changes?since={since}&filter={filter}";
    
     public static final String CREATE_NEW_FOLDER = "folders"; 
     
     public static final String CREATE_SHARE = "shares";
     
     /**
      * These point at files/uploads, which is a different path from the assets/uploads paths
      * returned by getUploadInitiate and getUploadCancel.
      */
     public static final String UPLOAD_INITIATE = "files/uploads";
     
     public static final String UPLOAD_CANCEL = "files/uploads/{uploadId}";
     
     /**
      * The effective sync policies of the current user for a specific device type
      */
     public static final String REQUEST_EFFECTIVE_SYNC_POLICIES = 
             "policies/sync?deviceType={deviceType}";
     
     /**
      * This the effective sharing policies for a user 
      */
     public static final String REQUEST_EFFECTIVE_SHARE_POLICIES = "policies/sharing";
     
     public static final String REQUEST_NOTIFICATIONS_OPTIONS_LONGPOLL = 
             "notifications/options/longpoll?types={notificationTypes}";
    
    // Private constructor to prevent object creation
    private RequestConstants(){
        // No-op.
    }
    
    /**
     * Rebuilds the URLs that depend on API_LOCATION.
     */
    public static void reload() {
        // Each assignment reads only API_LOCATION or getServerAddress() and never another rebuilt
        // field, so the order of these steps does not change the result.
        REQUEST_GET_COMPILED_POLICIES_FILTER = 
                API_LOCATION + "policies/compiled?mode={mode}&groupId={groupId}&query={query}";
        
        // Goes through getServerAddress(), so it uses the server root plus v3, not API_LOCATION
        // itself.
        REQUEST_GET_AUTH_PROVIDER = 
                getServerAddress() + API_LOCATION_V3 + 
                "oauth2/authorize?response_type={responseType}&redirect_uri={redirectUri}" +
                        "&client_id={clientId}&email_address={emailAddress}";
        
        REQUEST_GET_TOKEN = 
                getServerAddress() + API_LOCATION_V3 + "oauth2/token";
        
        REQUEST_GET_CURRENT_USER = getServerAddress() + 
                API_LOCATION_V3 + "users/current";
         
        REQUEST_SEARCH_USERS = API_LOCATION + 
                "users?limit={limit}&query={search}&skip={skip}&sort={sort}";
        
        REQUEST_NEW_FOLDER = API_LOCATION + "folders";
        
        REQUEST_CREATE_SHARE = API_LOCATION + "shares";
        
        REQUEST_FILE_UPLOAD = API_LOCATION + "files/uploads";
        
        REQUEST_DELETE_FOLDER = API_LOCATION + "folders/{assetId}?recursive={recursive}";
        
        REQUEST_ACCESS_INFORMATION = API_LOCATION + "access?emailAddress={email}";
        
        REQUEST_DELETE_FILE = API_LOCATION + "files/{assetId}";
    }
    
    public static String getAPILocation() {
        return API_LOCATION;
    }
    
    public static void setAPILocation(final String location) {
        // Only stores the new base. Getters that call getServerAddress() see it at once, but the
        // cached fields keep their old values until reload().
        API_LOCATION = location;
    }
    
    public static String getSyncAssets()
    {
        // Built fresh on every call from the current base, so no reload() is needed for this
        // getter or for any getter that calls getServerAddress().
        return getServerAddress() + API_LOCATION_V2 + GET_SYNC_CHILD_ASSETS;
    }
    
    public static String getBackupAssets()
    {
        return getServerAddress() + API_LOCATION_V2 + GET_BACKUP_CHILD_ASSETS;
    }
    
    public static String getTopLevelSyncAssets()
    {
        return getServerAddress() + API_LOCATION_V2 + GET_SYNC_TOP_LEVEL_ASSETS;
    }
    
    public static String getTopLevelBackupAssets()
    {
        return getServerAddress() + API_LOCATION_V2 + GET_BACKUP_TOP_LEVEL_ASSETS;
    }
    
    public static String getAuthProvider() {
        // Returns the cached field, which reflects the base only as of the last class load or
        // reload().
        return REQUEST_GET_AUTH_PROVIDER;
    }
    
    public static String getToken() {
        return REQUEST_GET_TOKEN;
    }
    
    public static String getCurrentUser() {
        return REQUEST_GET_CURRENT_USER;
    }
    
    public static String getFileUpload() {
        // Cached like getAuthProvider. The path is joined to the full API_LOCATION rather than to
        // the server root.
        return REQUEST_FILE_UPLOAD;
    }
    
    public static String getNewFolder(){
        return REQUEST_NEW_FOLDER;
    }
    
    public static String getDeleteFolder(){
        return REQUEST_DELETE_FOLDER;
    }
    
    public static String getAccessInformation(){
        return REQUEST_ACCESS_INFORMATION;
    }

    public static String getDeleteFile(){
        return REQUEST_DELETE_FILE;
    }

    public static String getAssetMetadata(){
    	return getServerAddress() + API_LOCATION_V3 + REQUEST_ASSET_METADATA;
    }

    public static String getDownloadBlock(){
    	return getServerAddress() + API_LOCATION_V3 + REQUEST_DOWNLOAD_BLOCK;
    }

    public static String getChanges(){
    	return getServerAddress() + API_LOCATION_V2 + GET_SYNC_CHANGES;
    }

    public static String getCompiledPoliciesFilter(){
        return REQUEST_GET_COMPILED_POLICIES_FILTER;
    }
    
    public static String getCreateShare() {
        return REQUEST_CREATE_SHARE;
    }

    public static String getAuthHeader() {
        return AUTH_HEADER_KEY;
    }
    
    public static String getAPILocationV2() {
        return API_LOCATION_V2;
    }
    
    public static String getAPILocationV3() {
        return API_LOCATION_V3;
    }
    
    public static String getSearchUsers() {
        return REQUEST_SEARCH_USERS;
    }
    
    public static String getDeleteAsset() {
        return getServerAddress() + API_LOCATION_V2 + REQUEST_DELETE_ASSET;
    }
    
    // Devices API
    public static String getListOfDevices() {
        return getServerAddress() + API_LOCATION_V2 + REQUEST_LIST_DEVICES;
    }
    
    // Workspaces API
    public static String getListOfWorkspaces() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_LIST_WORKSPACES;
    }
    
    // Assets API
    public static String getUploadCancel() {
        // Cancel is the only upload step routed through v2. Initiate, block, blocks metadata,
        // commit and one-shot upload all use v3.
        return getServerAddress() + API_LOCATION_V2 + REQUEST_ASSET_UPLOAD_CANCEL;
    }

    public static String getUploadCommit() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_ASSET_UPLOAD_COMMIT;
    }

    public static String getUploadBlock() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_ASSET_UPLOAD_BLOCK;
    }

    public static String getUploadInitiate() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_ASSET_UPLOAD_INITIATE;
    }

    public static String getUploadAsset() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_ASSET_UPLOAD_ONE_SHOT;
    }

    public static String getDeviceConfiguration() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_DEVICE_CONFIGURATION;
    }

    public static String getEffectiveSyncPolicies() {
        return getServerAddress() + API_LOCATION_V2 + REQUEST_EFFECTIVE_SYNC_POLICIES;
    }

    public static String getEffectiveSharePolicies() {
        return getServerAddress() + API_LOCATION_V2 + REQUEST_EFFECTIVE_SHARE_POLICIES;
    }

    public static String getNotificationOptionsLongpoll() {
        return getServerAddress() + API_LOCATION_V2 + REQUEST_NOTIFICATIONS_OPTIONS_LONGPOLL;
    }

    public static String getNotificationOptionsWebsockets() {
        return getServerAddress() + API_LOCATION_V2 + REQUEST_NOTIFICATIONS_OPTIONS_WEBSOCKETS;
    }

    public static String getUploadBlocksMetadata() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_ASSET_UPLOAD_BLOCKS_METADATA;
    }

    //Change API Key provider API
    public static String getCmkNonce() {
        return getServerAddress() + API_LOCATION_V3 + REQUEST_CMK_NONCE;
    }

    public static String getServerAddress(){
        // indexOf returns -1 when the base does not contain "/api/v2/".
        final int index = API_LOCATION.indexOf(API_LOCATION_V2);
        // The test is > 0, not >= 0. A base that starts with "/api/v2/" gives index 0 and is
        // returned whole. For example, with the base "host/api/v2/", index is 4 and the result is
        // "host", so getChanges returns "host/api/v2/changes?since={since}&filter={filter}".
        if(index > 0)
            return API_LOCATION.substring(0, index);
        // Reached when the segment is absent or at position 0. At class load the base is "", so ""
        // is returned.
        return API_LOCATION;
    }

    public static String getUnwrapKeyRequestURL(final String kmsUrl) {
        // A kmsUrl of "k" yields "k/v1/keys/unwrap". A null kmsUrl is joined as the text "null" by
        // Java string concatenation.
        return kmsUrl + KMS_API_LOCATION_V1 + REQUEST_UNWRAP_KEY;
    }
}
