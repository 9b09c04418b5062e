/*
 * Reads one policy from JSON: an operation type, a policy tag and its array of rules. Unknown
 * fields are ignored.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Policy {

    private String operationType;
    private String policyTag;
    /**
     * Null when the JSON carries no rules field.
     */
    private PolicyRules[] rules;

    public String getOperationType() {
        return operationType;
    }

    public String getPolicyTag() {
        return policyTag;
    }

    public PolicyRules[] getRules() {
        return rules;
    }
}
