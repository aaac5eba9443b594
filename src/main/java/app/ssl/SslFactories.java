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
    public static X509TrustManager trustAllManager = new X509TrustManager() {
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
                return new X509Certificate[0];
            }
        }
    };
    public static HostnameVerifier allowAllVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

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

    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagerArr) {
        for (TrustManager trustManager : trustManagerArr) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    public static SslConfig createDefault() {
        return createSslConfig(null, null, null, new InputStream[0]);
    }

    private static SslConfig createSslConfig(X509TrustManager x509TrustManager, InputStream inputStream, String str, InputStream... inputStreamArr) {
        SslConfig sslConfig = new SslConfig();
        try {
            KeyManager[] loadKeyManagers = loadKeyManagers(inputStream, str);
            TrustManager[] loadTrustManagers = loadTrustManagers(inputStreamArr);
            if (x509TrustManager == null) {
                x509TrustManager = loadTrustManagers != null ? findX509TrustManager(loadTrustManagers) : loadSystemTrustManager();
            }
            SSLContext instance = SSLContext.getInstance("TLS");
            instance.init(loadKeyManagers, new TrustManager[]{x509TrustManager}, null);
            sslConfig.socketFactory = instance.getSocketFactory();
            sslConfig.trustManager = x509TrustManager;
            return sslConfig;
        } catch (NoSuchAlgorithmException e) {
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

    private static KeyManager[] loadKeyManagers(InputStream inputStream, String str) {
        if (inputStream == null || str == null) {
            return null;
        }
        try {
            KeyStore instance = KeyStore.getInstance("BKS");
            instance.load(inputStream, str.toCharArray());
            KeyManagerFactory instance2 = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            instance2.init(instance, str.toCharArray());
            return instance2.getKeyManagers();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    private static TrustManager[] loadTrustManagers(InputStream... inputStreamArr) {
        InputStream[] inputStreamArr2 = inputStreamArr;
        if (inputStreamArr2 == null || inputStreamArr2.length <= 0) {
            return null;
        }
        try {
            CertificateFactory instance = CertificateFactory.getInstance("X.509");
            KeyStore instance2 = KeyStore.getInstance(KeyStore.getDefaultType());
            int i = 0;
            instance2.load(null);
            int length = inputStreamArr2.length;
            int i2 = 0;
            while (i < length) {
                InputStream inputStream = inputStreamArr2[i];
                int i3 = i2 + 1;
                instance2.setCertificateEntry(Integer.toString(i2), instance.generateCertificate(inputStream));
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
                i++;
                i2 = i3;
            }
            TrustManagerFactory instance3 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            instance3.init(instance2);
            return instance3.getTrustManagers();
        } catch (Exception e2) {
            ErrorLogger.log(e2);
            return null;
        }
    }

    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }
}
