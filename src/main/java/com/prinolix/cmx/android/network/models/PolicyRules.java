/*
 * Reads one policy rule from JSON. A rule has a type, an action, a lock flag, file extensions, a
 * folder path, a file name, a duration, target domains and a match type. Nothing here interprets
 * these values.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyRules {

    private String ruleType;
    private String action;
    /**
     * Reads false when the JSON omits it.
     */
    private boolean locked;
    private String[] fileExtList;
    private String folderPath;
    private String fileName;
    /**
     * Reads 0 when the JSON omits it.
     */
    private int duration;
    /**
     * Both arrays are null, not empty, when their JSON fields are absent.
     */
    private String[] targetDomains;
    private String matchType;

    public String getRuleType() {
        return ruleType;
    }

    public String getAction() {
        return action;
    }

    public boolean getLocked() {
        return locked;
    }

    public String[] getFileExtList() {
        return fileExtList;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDuration() {
        return duration;
    }

    public String[] getTargetDomains() {
        return targetDomains;
    }

    public String getMatchType() {
        return matchType;
    }
}
