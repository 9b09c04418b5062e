package com.prinolix.cmx.android.crypto;

import java.security.GeneralSecurityException;

/**
 * A key wrapped (AES key wrap) with another key; keyData is the Base64 of the wrapped bytes.
 * An unwrapped result is returned as a WrappedKey too, then keyData holds the raw key.
 */
public class WrappedKey extends UnwrappedKey {

    public WrappedKey(final String keyData) {
        setKeyData(keyData);
    }

    /**
     * Unwraps this key.
     *
     * @param wrappingKey
     *            the unwrapped key this key was wrapped with
     * @return the unwrapped key
     */
    public WrappedKey unwrapWith(final UnwrappedKey wrappingKey) throws GeneralSecurityException {
        return new CryptoKey(wrappingKey).unwrap(getKeyData());
    }

    @Override
    public String toString() {
        return getKeyData();
    }
}
