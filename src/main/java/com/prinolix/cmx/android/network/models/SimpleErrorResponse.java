/*
 * Turns the JSON error body of a failed request into a message code, an error text and four
 * conflict fields. Jackson fills the message code and text from the body. readConflictingHeaders
 * then copies the conflict fields from the response headers into the same object. getMsgCode maps
 * the raw code string onto the enum, and any value it doesn't know becomes UNKNOWN.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.springframework.http.HttpHeaders;

/**
 * The JSON body of a 4xx answer. On a 409 the conflicting asset also comes in the Lynx-Conflicting-* headers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleErrorResponse {

    /**
     * The enum names are the exact strings the server sends, because getValue returns name().
     */
    public static enum MessageCode {
        UNKNOWN,
        PENDING_DELETE_DEVICE,
        PENDING_DELETE_TARGET_DEVICE,
        PARENT_FOLDER_NOT_FOUND,
        REVISION_ID_CONFLICT,
        POLICY_VIOLATION,
        PREVIEW_UNSUPPORTED_FILE_FORMAT,
        FILE_EXCEEDS_MAX_PREVIEW_SIZE,
        FILE_PREVIEW_FORMAT_NOT_SUPPORTED;

        public String getValue() {
            return name();
        }

        /**
         * The match is exact and case-sensitive. "REVISION_ID_CONFLICT" gives
         * REVISION_ID_CONFLICT, but "revision_id_conflict", null or an unknown code gives UNKNOWN,
         * because equals(null) is false.
         */
        public static MessageCode fromValue(final String value) {
            for (final MessageCode code : values()) {
                if (code.getValue().equals(value)) {
                    return code;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Kept as the raw string so that an unknown code still deserializes instead of failing enum
     * binding.
     */
    private String messageCode;
    private String errorMsg;
    private String conflictingAssetId;
    private String conflictingRevId;
    private String conflictingName;
    private String conflictingAssetType;

    /**
     * Does nothing if either argument is null. Each field is overwritten only when its header is
     * present, so an absent header leaves the earlier value, often null. If a header repeats, only
     * its first value is used.
     */
    public static void readConflictingHeaders(final SimpleErrorResponse response, final HttpHeaders headers) {
        if (response == null || headers == null) {
            return;
        }
        if (headers.getFirst("Lynx-Conflicting-AssetId") != null) {
            response.conflictingAssetId = headers.getFirst("Lynx-Conflicting-AssetId");
        }
        if (headers.getFirst("Lynx-Conflicting-RevId") != null) {
            response.conflictingRevId = headers.getFirst("Lynx-Conflicting-RevId");
        }
        if (headers.getFirst("Lynx-Conflicting-Name") != null) {
            response.conflictingName = headers.getFirst("Lynx-Conflicting-Name");
        }
        if (headers.getFirst("Lynx-Conflicting-Asset-Type") != null) {
            response.conflictingAssetType = headers.getFirst("Lynx-Conflicting-Asset-Type");
        }
    }

    public String getMessageCode() {
        return messageCode;
    }

    @JsonIgnore
    public MessageCode getMsgCode() {
        return MessageCode.fromValue(messageCode);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getConflictingAssetId() {
        return conflictingAssetId;
    }

    public String getConflictingRevId() {
        return conflictingRevId;
    }

    public String getConflictingName() {
        return conflictingName;
    }

    public String getConflictingAssetType() {
        return conflictingAssetType;
    }
}
