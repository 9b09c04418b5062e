/*
 * Builds a share request body with a name, message, permissions, files and target user ids.
 * Instances come only from createShare, because no setters exist.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Null fields are left out of the JSON, but the int permissions is always written.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Share {

    private String name;
    private String message;
    private int permissions;
    private ShareFile[] files;
    private String[] userIds;

    /**
     * The parameters come in the order name, permissions, message, which differs from the field
     * order. Callers must keep the name and message strings apart.
     */
    public static Share createShare(final String name, final int permissions, final String message,
            final ShareFile[] files, final String[] userIds) {
        final Share share = new Share();
        share.message = message;
        share.permissions = permissions;
        share.name = name;
        share.files = files;
        share.userIds = userIds;
        return share;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public int getPermissions() {
        return permissions;
    }

    public ShareFile[] getFiles() {
        return files;
    }

    public String[] getUserIds() {
        return userIds;
    }
}
