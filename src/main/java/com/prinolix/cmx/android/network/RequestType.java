/*
 * Names the kinds of request the network layer issues, each bound to a fixed integer code.
 * getValue returns the code and fromValue maps a code back to its constant; the codes run from 0
 * to 18 in declaration order. TransferManager puts these codes in arg1 of failure messages it
 * sends to the UI.
 */
package com.prinolix.cmx.android.network;

/**
 * This enum class defines request types used with AuthProviderRequest
 *
 */

public enum RequestType {
    UNKNOWN(0),
    CODE(1),
    TOKEN(2),
    REFRESH_TOKEN(3),
    GET_CHANGES(4),
    BROWSE_FOLDER(5),
    DOWNLOAD_FILE(6),
    UPLOAD_FILE(7),
    REGISTER_DEVICE(8),
    AUTHPROVIDER_URL(9),
    DELETE_FODLER(10),
    GET_ACCESS_INFO(11),
    GET_CHANGES_NOTIFY(12),
    CREATE_TOP_LEVEL_FOLDER(13),
    GET_COMPILED_POLICIES(14),
    CREATE_SHARE(15),
    NOTIFICATIONS(16),
    GET_DEVICE_CONFIG(17),
    GET_NONCE_INFO(18);

    /**
     * Set once by the constructor; it matches the constant's declaration position for every
     * current constant.
     */
    private int value = 0;

    private RequestType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Uses an explicit switch, so any new constant needs its own case here. Example: fromValue(3)
     * returns REFRESH_TOKEN, while fromValue(19) or fromValue(-1) reaches default and throws, so
     * null is never returned.
     */
    public static RequestType fromValue(int value) {
        RequestType result = null;
        switch (value) {
            case 0:
                result = UNKNOWN;
                break;
            case 1:
                result = CODE;
                break;
            case 2:
                result = TOKEN;
                break;
            case 3:
                result = REFRESH_TOKEN;
                break;
            case 4:
                result = GET_CHANGES;
                break;
            case 5:
                result = BROWSE_FOLDER;
                break;
            case 6:
                result = DOWNLOAD_FILE;
                break;
            case 7:
                result = UPLOAD_FILE;
                break;
            case 8:
                result = REGISTER_DEVICE;
                break;
            case 9:
                result = AUTHPROVIDER_URL;
                break;
            case 10:
                result = DELETE_FODLER;
                break;
            case 11:
                result = GET_ACCESS_INFO;
                break;
            case 12:
                result = GET_CHANGES_NOTIFY;
                break;
            case 13:
                result = CREATE_TOP_LEVEL_FOLDER;
                break;
            case 14:
                result = GET_COMPILED_POLICIES;
                break;
            case 15:
                result = CREATE_SHARE;
                break;
            case 16:
                result = NOTIFICATIONS;
                break;
            case 17:
                result = GET_DEVICE_CONFIG;
                break;
            case 18:
                result = GET_NONCE_INFO;
                break;
            default:
                throw new IllegalArgumentException("Invalid value for AuthRequestType: " + value);
        }
        return result;
    }
}
