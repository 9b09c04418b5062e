/*
 * Holds one feature entry of a policy as read from JSON, with a getter for each value and a
 * labelled string form for logging. The annotation makes the parser skip JSON properties that have
 * no matching field instead of failing.
 */
package com.prinolix.cmx.android.policy;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {
    
    private String featureType;
    /**
     * Boxed Booleans keep a missing value as null, so callers must null-check before unboxing.
     */
    private Boolean enabled;
    private Boolean optional;
    private String productType;
    private String parentFeatureType;

    public String getFeatureType() {
        return featureType;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getOptional() {
        return optional;
    }

    public String getProductType() {
        return productType;
    }

    public String getParentFeatureType() {
        return parentFeatureType;
    }

    @Override
    public String toString() {
        return "ProductFeature [featureType=" + featureType + ", enabled="
                + enabled + ", optional=" + optional + ", productType="
                + productType + ", parentFeatureType=" + parentFeatureType
                + "]";
    }
}
