/*
 * Stand-in for the customer's key management service (customer-managed keys): POST /v1/keys/unwrap over HTTPS
 * (the cmx.test certificate) unwraps a key wrapped with the master key of gateway-data.json, for a nonce the gateway
 * issued, and only for a client presenting the certificate of kms-client.pem. Started by GatewayServer.
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

class KmsServer {

    private final HttpsServer server;

    KmsServer(KeyStore serverKeys, GatewayStore store, ExecutorService executor) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(GatewayStore.DIR + "kms-client.pem")), "US-ASCII");
        Certificate client = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----")).getBytes("US-ASCII")));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("kms-client", client);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        server = GatewayServer.https(0, serverKeys, trust.getTrustManagers(), executor);
        server.createContext("/v1/keys/unwrap", exchange -> {
            try {
                Certificate[] peer;
                try {
                    peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
                    peer = new Certificate[0];
                }
                if (peer.length == 0 || !client.equals(peer[0]))
                    throw new GatewayStore.Failure(403, "KMS_CLIENT_NOT_TRUSTED", "no trusted client certificate");
                Map<?, ?> body = GatewayServer.body(exchange, Map.class);
                GatewayServer.reply(exchange, GatewayStore.map("keyData",
                        store.kmsUnwrap(String.valueOf(body.get("keyData")), String.valueOf(body.get("nonce")))));
            } catch (Throwable e) {
                GatewayServer.replyFailure(exchange, e);
            }
        });
        server.start();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
