/*
 * Jackson model holding a key as the string in keyData; unknown JSON properties are ignored.
 */
package com.prinolix.cmx.android.crypto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnwrappedKey {

    private String keyData;

    public String getKeyData() {
        return keyData;
    }

    public void setKeyData(final String keyData) {
        this.keyData = keyData;
    }
}
