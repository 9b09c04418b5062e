package com.prinolix.cmx.android.crypto;

/**
 * Algorithms of the revision keys: REV1KEY is an AES-256 key.
 */
public enum CryptoAlgorithm {
    REV1KEY("AES");

    private final String keyAlgorithm;

    CryptoAlgorithm(final String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public String keyAlgorithm() {
        return keyAlgorithm;
    }
}
