/*
 * Builds a delimited path string from an optional root name followed by folder names, caching it
 * in sourcePath until a setter for the root id, folders, delimiter or root name clears that cache.
 * generateSourcePath and toString share the cache. serialize and deserialize convert an instance
 * to and from Java serialization bytes. rootName and sourcePath are transient, so a deserialized
 * copy keeps only the delimiter, root id and folders, and its path has no root name.
 */
package com.prinolix.cmx.android.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class FilePath implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Represents the delimiting character that separates each part.
     */
    private String delimitingCharacter = null;
    /**
     * Represents the root name. Is used to construct the path.
     */
    private transient String rootName;

    /**
     * Represents the root id, Is used during file resolution if need be or vice versa.
     */
    private String rootId;

    /**
     * Represents the folders that form the path to the file name.
     */
    private String[] folders;
    public static final transient String DELIMITING_CHARACTER_SLASH = "/";
    public static final transient String DELIMITING_CHARACTER_BACKSLASH = "\\";
    /**
     * Represents the source path to be translated, Used during parsing and file generation as a temporary variable.
     */
    private transient String sourcePath;

    public String getRootId() {
        return rootId;
    }

    public void setRootId(final String rootId) {
        this.rootId = rootId;
        resetSourcePath();
    }

    public List<String> getFolders() {
        // Arrays.asList gives a fixed-size list backed by the stored array, so replacing an
        // element through it changes the path parts without clearing sourcePath, and an already
        // generated path stays as it was.
        return (folders != null) ? Arrays.asList(folders) : null;
    }

    public void setFolders(final List<String> folders) {
        // Copies the list into a new array, so later changes to the caller's list do not reach
        // this path; a null list throws NullPointerException.
        this.folders = folders.toArray(new String[folders.size()]);
        resetSourcePath();
    }

    public String getDelimitingCharacter() {
        // Falls back to a slash lazily, also after setDelimitingCharacter(null), so callers never
        // get a null delimiter.
        if (delimitingCharacter == null) {
            delimitingCharacter = DELIMITING_CHARACTER_SLASH;
        }
        return delimitingCharacter;
    }

    public void setDelimitingCharacter(final String delimitingCharacter) {
        this.delimitingCharacter = delimitingCharacter;
        resetSourcePath();
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(final String rootName) {
        this.rootName = rootName;
        resetSourcePath();
    }

    /**
     * Returns the cached string if there is one. Otherwise it joins the root and each folder, adds
     * the delimiter only where a part does not already end with it, and then drops one trailing
     * delimiter. For example, with a slash delimiter, root "root" and folders "a" and "b/", it
     * builds "root/", then "root/a/", then "root/a/b/", and returns "root/a/b".
     */
    public String generateSourcePath() {
        if (sourcePath != null) {
            return sourcePath;
        }
        // With neither root nor folders the empty result is not cached, so this check runs again
        // on every call.
        if (getRootName() == null && getFolders() == null) {
            return "";
        }
        String newSrcPath = "";
        if (getRootName() != null) {
            if (!getRootName().endsWith(getDelimitingCharacter())) {
                newSrcPath = newSrcPath + getRootName() + getDelimitingCharacter();
            } else {
                newSrcPath = newSrcPath + getRootName();
            }
        }
        if (getFolders() != null) {
            for (final String folder : getFolders()) {
                if (folder != null && folder.endsWith(getDelimitingCharacter())) {
                    newSrcPath = newSrcPath + folder;
                } else {
                    newSrcPath = newSrcPath + folder + getDelimitingCharacter();
                }
            }
        }
        final int lastSlashIndex = newSrcPath.lastIndexOf(getDelimitingCharacter());
        // The trim needs the delimiter past index zero, so a path that is only the delimiter, such
        // as root "/" with no folders, keeps it.
        if (lastSlashIndex > 0 && lastSlashIndex == newSrcPath.length() - 1) {
            newSrcPath = newSrcPath.substring(0, newSrcPath.length() - 1);
        }
        sourcePath = newSrcPath;
        return newSrcPath;
    }

    private void resetSourcePath() {
        sourcePath = null;
    }

    @Override
    public String toString() {
        return generateSourcePath();
    }

    public static final byte[] serialize(final FilePath fp) throws IOException {
        ByteArrayOutputStream bos = null;
        ObjectOutputStream os = null;
        try {
            bos = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bos);
            os.writeObject(fp);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }
        // Closing os flushes its buffered data into bos, and closing a ByteArrayOutputStream
        // leaves its contents readable, so these bytes hold the whole stream.
        return bos.toByteArray();
    }

    public static final FilePath deserialize(final byte[] data) throws ClassNotFoundException,
            IOException {
        // Null input is reported as an IOException, so callers handle it like any other read
        // failure.
        if (data == null) {
            throw new IOException("data can't be null");
        }
        ByteArrayInputStream bis = null;
        ObjectInputStream is = null;
        try {
            bis = new ByteArrayInputStream(data);
            is = new ObjectInputStream(bis);
            return (FilePath) is.readObject();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }
}
