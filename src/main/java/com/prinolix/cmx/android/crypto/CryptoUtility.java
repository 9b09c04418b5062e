package com.prinolix.cmx.android.crypto;

import android.util.Base64;

import com.prinolix.cmx.android.logging.LLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CryptoUtility {

    private CryptoUtility() {
    }

    /**
     * Computes the digest of the data.
     *
     * @param data
     *            data to digest
     * @param algorithm
     *            digest algorithm, e.g. "SHA1"
     * @return the digest as Base64 (no wrap), or null if the algorithm is not available
     */
    public static String calculateBlockHashAsString(final byte[] data, final String algorithm) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance(algorithm).digest(data), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            LLog.e("CRYPTO", "Digest algorithm not available: " + algorithm, e);
            return null;
        }
    }
}
