/*
 * Keeps one process-wide manager that gets each device's backup workspace key unwrapped by a key
 * management service, reached over TLS with a client certificate. The client identity is a PEM
 * file in app storage: importKMSCert checks it and saves it, and every unwrap reads it again. Call
 * setBackupAssetDeviceId before startKMSThread; the worker thread fetches a nonce, posts the
 * wrapped key with it, caches the result for that device and reports to the background handler.
 * The key cache is shared across threads, and every access locks on it.
 */
package com.prinolix.cmx.android.crypto;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.network.LynxSSLClientRequestFactory;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.springframework.web.client.RestTemplate;

/**
 * Keeps the backup workspace keys of a device configuration with customer-managed keys: they are unwrapped by the
 * customer's KMS, which the app reaches with an imported client certificate.
 */
public final class CryptoKeyManager {

    /**
     * The PEM's name inside the app's private files directory; both the setup check and each
     * unwrap look for exactly this file.
     */
    private static final String KMS_CERT_FILE = "kms-client.pem";
    /**
     * Guards only the in-memory key store built for each unwrap; setKeyEntry and
     * KeyManagerFactory.init must get the same value, or the key cannot be read back.
     */
    private static final char[] KEYSTORE_PASSWORD = "kms".toCharArray();

    private static CryptoKeyManager cryptoKeyManager;

    private final Map<String, String> cmkConfig;
    private final Context context;
    /**
     * Maps a device ID to its unwrapped key; the KMS thread writes it while other threads read it,
     * so each access locks on the map.
     */
    private final Map<String, UnwrappedKey> backupWorkspaceKeys = new HashMap<String, UnwrappedKey>();

    private String pendingOperationType;
    private String backupAssetDeviceId;

    private CryptoKeyManager(final Map<String, String> cmkConfig, final Context context) {
        this.cmkConfig = cmkConfig;
        this.context = context;
    }

    /**
     * Only the first call after a reset builds the instance, with that call's cmkConfig and
     * context; later calls return that same object.
     */
    public static synchronized CryptoKeyManager getCryptoKeyManager(final boolean isCMKEnabled, final UnwrappedKey[] keyStack,
            final Workspace[] workspaces, final Map<String, String> cmkConfig, final TransferManager transferManager,
            final Messenger messenger, final Context context) {
        if (cryptoKeyManager == null) {
            cryptoKeyManager = new CryptoKeyManager(cmkConfig, context);
        }
        return cryptoKeyManager;
    }

    public static synchronized void resetCryptoKeyManager() {
        cryptoKeyManager = null;
    }

    /**
     * @return the backup workspace key of a device as unwrapped by the KMS, or null if it was not obtained yet
     */
    public UnwrappedKey getUnwrappedBackupWorkspaceKey(final String deviceId) {
        synchronized (backupWorkspaceKeys) {
            return backupWorkspaceKeys.get(deviceId);
        }
    }

    public void setPendingOperationType(final String operationType) {
        pendingOperationType = operationType;
    }

    public void setBackupAssetDeviceId(final String deviceId) {
        backupAssetDeviceId = deviceId;
    }

    /**
     * Unwraps the backup workspace key of the pending device through the KMS on a new thread; the background
     * handler gets {@link BackgroundProcessor#MSG_RESUME_PENDING_DOWNLOAD} with the unwrapped key, or
     * {@link BackgroundProcessor#MSG_STOP_PENDING_DOWNLOAD} with the exception.
     */
    public void startKMSThread() {
        // Copied so that a later setBackupAssetDeviceId cannot change the device this thread
        // unwraps and caches for.
        final String deviceId = backupAssetDeviceId;
        LLog.i("CRYPTO", "Unwrapping backup workspace key through KMS, operation=%s deviceId=%s", pendingOperationType, deviceId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                try {
                    // Any failure, including a missing certificate file or a network error,
                    // reaches the catch and becomes a stop message.
                    UnwrappedKey key = unwrapWithKMS(LynxContext.getAppContext().getWrappedBackupWorkspaceKey(deviceId));
                    // Cached before the resume message is sent, so a handler that asks
                    // getUnwrappedBackupWorkspaceKey for this device finds the key.
                    synchronized (backupWorkspaceKeys) {
                        backupWorkspaceKeys.put(deviceId, key);
                    }
                    message.what = BackgroundProcessor.MSG_RESUME_PENDING_DOWNLOAD;
                    message.obj = key;
                } catch (Exception e) {
                    LLog.w("CRYPTO", "Failed to unwrap backup workspace key through KMS, deviceId=%s", e, deviceId);
                    message.what = BackgroundProcessor.MSG_STOP_PENDING_DOWNLOAD;
                    message.obj = e;
                }
                BackgroundHandler.getInstance().sendMessage(message);
            }
        }, "KMSThread").start();
    }

    private UnwrappedKey unwrapWithKMS(final UnwrappedKey wrappedKey) throws Exception {
        // Fetched without the client certificate; the reply must be a JSON object with a nonce
        // field, which is sent back with the wrapped key.
        Map<?, ?> nonce = JsonSpiceService.createDefaultRestTemplate().getForObject(RequestConstants.getCmkNonce(), Map.class);

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("keyData", wrappedKey.getKeyData());
        request.put("nonce", nonce.get("nonce"));

        LynxSSLClientRequestFactory requestFactory = new LynxSSLClientRequestFactory();
        // The file is read and parsed on each unwrap, so a newly imported or deleted certificate
        // takes effect on the next call.
        requestFactory.setKeyManagers(kmsKeyManagers(readFully(new FileInputStream(kmsCertFile(context)))));
        RestTemplate restTemplate = Utility.getRestTemplate();
        restTemplate.setRequestFactory(requestFactory);
        return restTemplate.postForObject(RequestConstants.getUnwrapKeyRequestURL(cmkConfig.get("kmsUrl")), request, UnwrappedKey.class);
    }

    public boolean isKMSCertificateSetupDone() {
        return kmsCertFile(context).exists();
    }

    public void deleteKMSCert() {
        // File.delete also returns false when there was no file, so the warning is logged then
        // too.
        if (!kmsCertFile(context).delete()) {
            LLog.w("CRYPTO", "Failed to delete KMS client certificate");
        }
    }

    /**
     * Imports the KMS client certificate: one PEM holding the certificate and its unencrypted PKCS#8 private key.
     *
     * @throws Exception
     *             if the PEM can not be read or does not hold a usable certificate and key
     */
    public static void importKMSCert(final Context context, final InputStream pemStream) throws Exception {
        byte[] pem = readFully(pemStream);
        // Parsing first makes a bad PEM throw before anything is written, leaving any stored file
        // as it was.
        kmsKeyManagers(pem);
        FileOutputStream out = new FileOutputStream(kmsCertFile(context));
        try {
            out.write(pem);
        } finally {
            out.close();
        }
    }

    private static File kmsCertFile(final Context context) {
        return new File(context.getFilesDir(), KMS_CERT_FILE);
    }

    private static KeyManager[] kmsKeyManagers(final byte[] pem) throws Exception {
        String text = new String(pem, "US-ASCII");
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(pemSection(text, "CERTIFICATE")));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null sets up an empty store; a store must be loaded before an entry can be
        // set.
        keyStore.load(null, null);
        keyStore.setKeyEntry("kms", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemSection(text, "PRIVATE KEY"))),
                KEYSTORE_PASSWORD, new Certificate[] {certificate});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
        return keyManagerFactory.getKeyManagers();
    }

    private static byte[] pemSection(final String pem, final String type) throws IOException {
        String begin = "-----BEGIN " + type + "-----";
        int start = pem.indexOf(begin);
        int end = pem.indexOf("-----END " + type + "-----");
        // Both markers must be present, with END after BEGIN. The label must match exactly, so
        // asking for PRIVATE KEY does not find an RSA PRIVATE KEY or ENCRYPTED PRIVATE KEY block.
        if (start < 0 || end < start) {
            throw new IOException("PEM has no " + type);
        }
        return Base64.decode(pem.substring(start + begin.length(), end), Base64.DEFAULT);
    }

    private static byte[] readFully(final InputStream in) throws IOException {
        // The given stream is closed in every case, so callers hand it over and must not use it
        // afterwards.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
