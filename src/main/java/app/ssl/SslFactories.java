/*
 * Builds TLS settings: createSslConfig gathers optional client key managers from a BKS store and
 * optional trust managers from X.509 certificate streams, then initializes a TLS SSLContext and
 * returns its socket factory with the X509TrustManager it used. When no usable certificates are
 * given, trust falls back to the platform default store. The public defaultTrustManager and
 * defaultHostnameVerifier delegate to the platform trust manager and the HttpsURLConnection
 * default verifier. No static state is cached: each call rebuilds what it needs.
 */
package app.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.log.ErrorLogger;

public class SslFactories {
    /**
     * Each check builds a new platform trust manager through systemTrustManager, so nothing is
     * cached between calls.
     */
    public static X509TrustManager defaultTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            systemTrustManager().checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            systemTrustManager().checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return systemTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // If the platform trust manager cannot be built, an empty issuer list is returned
                // instead of an exception.
                return new X509Certificate[0];
            }
        }
    };
    /**
     * Asks HttpsURLConnection for its current default verifier on every call.
     */
    public static HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    /**
     * Turns a missing X509TrustManager or a factory failure into CertificateException, the only
     * checked type the trust-manager callbacks may throw.
     */
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            X509TrustManager manager = loadSystemTrustManager();
            if (manager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            return manager;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Returns the first X509TrustManager in array order, or null when none is present.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    public static SslConfig createDefault() {
        // An empty certificate array makes loadTrustManagers return null and a null key store
        // gives no key managers, so this yields a context with platform trust and no client
        // certificate.
        return createSslConfig(null, null, null, new InputStream[0]);
    }

    private static SslConfig createSslConfig(X509TrustManager trustManager, InputStream bksFile, String password, InputStream... certificates) {
        SslConfig sslConfig = new SslConfig();
        try {
            KeyManager[] keyManagers = loadKeyManagers(bksFile, password);
            TrustManager[] trustManagers = loadTrustManagers(certificates);
            // A null trustManagers means no certificates were given or loading them failed, and
            // both cases fall back to the platform store.
            if (trustManager == null) {
                trustManager = trustManagers != null ? findX509TrustManager(trustManagers) : loadSystemTrustManager();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only the single chosen trust manager is installed, so sslConfig.trustManager matches
            // what the context actually uses; the null random source lets the provider pick its
            // default.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            sslConfig.socketFactory = sslContext.getSocketFactory();
            sslConfig.trustManager = trustManager;
            return sslConfig;
        } catch (NoSuchAlgorithmException e) {
            // These checked failures are rethrown as AssertionError, so callers get no checked
            // exception from this method.
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    // Platform default trust store, used when no certificates are supplied
    private static X509TrustManager loadSystemTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return findX509TrustManager(factory.getTrustManagers());
    }

    private static KeyManager[] loadKeyManagers(InputStream bksFile, String password) {
        // Both the stream and the password are needed; if either is null, no client key is used.
        if (bksFile == null || password == null) {
            return null;
        }
        try {
            // The BKS type and the store password are also used as the key password; any failure
            // is logged and yields null.
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    private static TrustManager[] loadTrustManagers(InputStream... certificates) {
        // Null or empty input returns null, which makes createSslConfig use the platform trust
        // store.
        if (certificates == null || certificates.length <= 0) {
            return null;
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            int i = 0;
            // Loading with null creates an empty store; KeyStore rejects setCertificateEntry
            // before load.
            keyStore.load(null);
            while (i < certificates.length) {
                InputStream certificate = certificates[i];
                // Aliases are the array indexes, so two streams become entries "0" and "1" and
                // never collide.
                keyStore.setCertificateEntry(Integer.toString(i), certificateFactory.generateCertificate(certificate));
                // Each stream is closed here once parsed; a close failure is only logged.
                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
                i++;
            }
            // Any exception in this method, such as an unparsable certificate, is logged and
            // returns null, falling back to platform trust.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            return trustManagerFactory.getTrustManagers();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Result holder, filled by createSslConfig with the socket factory and the trust manager given
     * to its context.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }
}
