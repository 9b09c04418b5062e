/*
 * A sharing rule that matches assets by file extension, ignoring case. The constructor stores the
 * given extensions in lower case, and doesApplyToAsset lowercases the asset's extension before
 * looking it up in that list.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.models.Asset;

import java.io.Serializable;
import java.util.Arrays;

public class FileExtensionSharingRule  extends SharingRule implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String[] extensionList;

    public FileExtensionSharingRule(String action, boolean locked, int duration,
                                    String[] domains, String matchType, String[] fileExtensionList) {
        super(action, locked, duration, domains, matchType);

        // fileExtensionList and each of its elements must be non-null, since the array length and
        // toLowerCase are used on them.
        extensionList = new String[fileExtensionList.length];
        int i = 0;
        for( String extension : fileExtensionList ) {
            extensionList[i] = extension.toLowerCase();
            i++;
        }
    }

    @Override
    public boolean doesApplyToAsset(Asset asset) {
        String fileExt = "";
        int index = -1;
        if( asset != null ) {
            String fileName = asset.getName();
            // Only the text after the last dot counts, e.g. "report.final.PDF" gives "PDF" and
            // then "pdf"; a name ending in a dot gives the empty string.
            index = fileName.lastIndexOf('.');
            fileExt = fileName.substring(index + 1, fileName.length());
        }
        // Index stays -1 both for a null asset and for a name without a dot.
        if( index == -1 ) {
            return false; // no extensions
        }

        return Arrays.asList(extensionList).contains(fileExt.toLowerCase());
    }

}
