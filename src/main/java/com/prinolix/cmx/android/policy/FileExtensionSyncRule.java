/*
 * A sync rule that applies to assets whose file extension is in a fixed list. Extensions are
 * lowercased once at construction and the asset's extension at each check, so case never affects a
 * match.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.models.Asset;

import java.io.Serializable;
import java.util.Arrays;

public class FileExtensionSyncRule  extends SyncRule implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String[] extensionList;

    public FileExtensionSyncRule(String action, String[] extensions,
                                 boolean locked, String folderPath, String fileName) {
        super(action, locked, folderPath, fileName);

        // extensions must be non-null and hold no null entries, or construction fails.
        extensionList = new String[extensions.length];
        int index = 0;
        for( String extension : extensions ) {
            extensionList[index] = extension.toLowerCase();
            index++;
        }
    }

    @Override
    public boolean doesApplyToAsset(Asset asset) {
        String fileExt = "";
        int index = -1;
        if( asset != null ) {
            String fileName = asset.getName();
            // For "archive.tar.GZ" the last dot picks "GZ", which is compared as "gz".
            index = fileName.lastIndexOf('.');
            fileExt = fileName.substring(index + 1, fileName.length());
        }
        // A null asset or a dotless name never matches.
        if( index == -1 ) {
            return false; // no extensions
        }

        return Arrays.asList(extensionList).contains(fileExt.toLowerCase());
    }

}
