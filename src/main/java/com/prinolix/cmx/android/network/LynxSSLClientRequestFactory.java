package com.prinolix.cmx.android.network;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.utility.LynxPreferences;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Sets a TLS socket factory on each connection. The server chain must pass the device's default
 * trust store, and the leaf's public key must then match the key stored for its server type. The
 * first key seen for a server type is stored and accepted without comparison.
 */
public class LynxSSLClientRequestFactory extends SimpleClientHttpRequestFactory {

    /**
     * Enum for server type.
     *
     * NOTSERVER is the server type used with the notification server public key preference.
     *
     * APPSERVER is used for all other app server requests. The server type defines which preference holds the
     * pinned server public key, so that each server type is validated against its own stored key instead of
     * sharing one preference.
     */
    public static enum ServerType {
        APPSERVER, NOTSERVER
    };

    private ServerType serverType = ServerType.APPSERVER;

    /**
     * When true and no app server key is stored, the first key seen is handed to lynxContext
     * instead of preferences.
     */
    private boolean skipSaving;

    private LynxContext lynxContext;

    private KeyManager[] keyManagers;

    public LynxSSLClientRequestFactory(final LynxContext context, final boolean skip) {
        this();
        // Skipping needs a context, because the key is handed to it instead.
        if (context == null && skip) {
            throw new IllegalArgumentException("If we want to skip saving, lynx context can not be null");
        }
        lynxContext = context;
        skipSaving = skip;
    }

    public LynxSSLClientRequestFactory() {
        super();
        // Check proxy requirements
        String proxyHost = System.getProperty("http.proxyHost");
        final String portStr = System.getProperty("http.proxyPort");
        // A missing port parses as -1, so a proxy is used only when both host and a positive port
        // are set. A non-numeric port throws NumberFormatException here.
        int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        if (proxyHost != null && proxyPort > 0) {
            final String finalProxyHost = proxyHost;
            final int finalProxyPort = proxyPort;
            // InetSocketAddress resolves the host name, so this runs off the calling thread.
            // Connections opened before it finishes go without the proxy.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(finalProxyHost, finalProxyPort));
                        setProxy(proxy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * LynxSSLClientRequestFactory constructor.
     *
     * @param requestServerType
     *            , should be either NOTSERVER or APPSERVER
     */
    public LynxSSLClientRequestFactory(final ServerType requestServerType) {
        this();
        serverType = requestServerType;
    }

    /** Client keys to present, e.g. the KMS client certificate. */
    public void setKeyManagers(final KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    @Override
    protected HttpURLConnection openConnection(final URL url, final Proxy proxy) throws IOException {

        return super.openConnection(url, proxy);
    }

    @Override
    protected void prepareConnection(final HttpURLConnection connection, final String httpMethod) throws IOException {

        try {

            // Only HTTPS connections are expected. A plain HTTP connection fails this cast with
            // ClassCastException, which is not caught here.
            HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            sslConnection.setSSLSocketFactory(getSSLSocketFactory());

        } catch (KeyManagementException e) {
            LLog.w("NETWORK", "Failed to configure TLS.", e);
        } catch (UnrecoverableKeyException e) {
            LLog.w("NETWORK", "Failed to configure TLS.", e);
        } catch (KeyStoreException e) {
            LLog.w("NETWORK", "Failed to configure TLS.", e);
        } catch (NoSuchAlgorithmException e) {
            LLog.w("NETWORK", "Failed to configure TLS.", e);
        } catch (NoSuchProviderException e) {
            LLog.w("NETWORK", "Failed to configure TLS.", e);
        } catch (CertificateException e) {
            LLog.w("NETWORK", "Failed to configure TLS.", e);
        }

        super.prepareConnection(connection, httpMethod);
    }

    /**
     * A new SSLContext is built for every connection, so the stored keys are read again each time.
     */
    public SSLSocketFactory getSSLSocketFactory() throws KeyStoreException, KeyManagementException,
    NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException,
    NoSuchProviderException {

        // checks against the default keystore installed on the device.
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        // A null keystore loads the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);

        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("No Trust Manager Found");
        }
        // The first trust manager is taken to be the X509 one.
        final X509TrustManager standardTrustManager = (X509TrustManager) trustManagers[0];

        // implement an X509TrustManager that has ability to check validity as
        // well as the pinned public key.
        final TrustManager[] pinningTrustManagers = new TrustManager[] {new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return standardTrustManager.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
                standardTrustManager.checkClientTrusted(chain, authType);
            }

            // verify the certificate chain validity and also check the public
            // key
            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {

                try {
                    // Check for validity of the certificate
                    // First certificate in the bundle should be checked for
                    // validity.
                    if (chain != null && chain.length == 1) {
                        chain[0].checkValidity();
                    }
                    // The chain, a single certificate too, must be trusted by
                    // the device
                    standardTrustManager.checkServerTrusted(chain, authType);
                } catch (Exception e) {
                    throw new CertificateException(e);
                }

                // Check for public key pinning
                RSAPublicKey publicKey = (RSAPublicKey) chain[0].getPublicKey();

                // Pure public key
                String key = new BigInteger(1, publicKey.getEncoded()).toString(16);
                // Each server type is checked against its own stored key. An empty stored key
                // means first contact.
                if (serverType == ServerType.NOTSERVER) {
                    if (!LynxPreferences.getPreferences().getNotServerSSLCertPublicKey().isEmpty()) {
                        String preferenceKey = LynxPreferences.getPreferences()
                                .getNotServerSSLCertPublicKey();
                        verifyPublicKey(preferenceKey, key);
                    } else {
                        // else block is for the first time connection to NS,
                        // so that we need to always save that certificate
                        LynxPreferences.getPreferences().putNotServerSSLCertPublicKey(key);
                    }
                } else {
                    if (!LynxPreferences.getPreferences().getSSLCertPublicKey().isEmpty()) {
                        String preferenceKey = LynxPreferences.getPreferences().getSSLCertPublicKey();
                        verifyPublicKey(preferenceKey, key);

                    } else {
                        // Else block will be called for the first time
                        // connection to AS server.
                        if (skipSaving) {
                            LLog.i("NETWORK", "Public key saving skipped");
                            lynxContext.setTemporaryServerPublicKey(key);
                        } else {
                            // Store the key so that later connections are
                            // validated against it
                            LynxPreferences.getPreferences().putSSLCertPublicKey(key);
                        }
                    }
                }
            }

            private void verifyPublicKey(final String preferenceKey, final String key) throws CertificateException {
                if (!preferenceKey.equalsIgnoreCase(key)) {
                    LLog.w("NETWORK",
                            "Given certificate has invalid public key. Please check if you are using the correct certificate.");
                    throw new CertificateException(
                            "Given certificate has invalid public key. Please check if you are using the correct certificate.");
                }
            }
        }};

        // With null keyManagers no client certificate is presented.
        final SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(keyManagers, pinningTrustManagers, new SecureRandom());
        return sc.getSocketFactory();
    }

}
