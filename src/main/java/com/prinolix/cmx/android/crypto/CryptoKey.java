package com.prinolix.cmx.android.crypto;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key that encrypts or decrypts block data (CBC, zero IV: a block key is only used for the block it was
 * derived from) and wraps other keys (AES key wrap).
 */
public class CryptoKey {

    private static final String DATA_CIPHER = "AES/CBC/PKCS5Padding";
    private static final String WRAP_CIPHER = "AESWrap";
    private static final byte[] ZERO_IV = new byte[16];

    private final SecretKey key;
    private int mode;

    public CryptoKey(final SecretKey key, final CryptoAlgorithm algorithm, final int mode) {
        this.key = key;
        this.mode = mode;
    }

    /**
     * @param keyMaterial
     *            a key holding the raw key bytes as Base64
     */
    public CryptoKey(final UnwrappedKey keyMaterial) {
        this(new SecretKeySpec(Base64.decode(keyMaterial.getKeyData(), Base64.NO_WRAP), CryptoAlgorithm.REV1KEY.keyAlgorithm()),
                CryptoAlgorithm.REV1KEY, Cipher.ENCRYPT_MODE);
    }

    /**
     * The key of a block: the SHA-256 of its raw data.
     */
    public static CryptoKey computeBlockKey(final byte[] rawData) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(rawData);
        return new CryptoKey(new SecretKeySpec(digest, CryptoAlgorithm.REV1KEY.keyAlgorithm()), CryptoAlgorithm.REV1KEY, Cipher.ENCRYPT_MODE);
    }

    /**
     * @param mode
     *            Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    public void setMode(final int mode) {
        this.mode = mode;
    }

    public byte[] encrypt(final byte[] data) throws GeneralSecurityException {
        return dataCipher().doFinal(data);
    }

    public void decrypt(final byte[] data, final int offset, final int length, final OutputStream out) throws GeneralSecurityException, IOException {
        out.write(dataCipher().doFinal(data, offset, length));
    }

    private Cipher dataCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(DATA_CIPHER);
        cipher.init(mode, key, new IvParameterSpec(ZERO_IV));
        return cipher;
    }

    /**
     * Wraps this key with the given key.
     */
    public WrappedKey wrapWith(final CryptoKey wrappingKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(WRAP_CIPHER);
        cipher.init(Cipher.WRAP_MODE, wrappingKey.key);
        return new WrappedKey(Base64.encodeToString(cipher.wrap(key), Base64.NO_WRAP));
    }

    public WrappedKey wrapWith(final UnwrappedKey wrappingKey) throws GeneralSecurityException {
        return wrapWith(new CryptoKey(wrappingKey));
    }

    /**
     * Unwraps a Base64 key that was wrapped with this key.
     */
    WrappedKey unwrap(final String wrappedKeyData) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(WRAP_CIPHER);
        cipher.init(Cipher.UNWRAP_MODE, key);
        byte[] raw = cipher.unwrap(Base64.decode(wrappedKeyData, Base64.NO_WRAP), key.getAlgorithm(), Cipher.SECRET_KEY).getEncoded();
        return new WrappedKey(Base64.encodeToString(raw, Base64.NO_WRAP));
    }
}
