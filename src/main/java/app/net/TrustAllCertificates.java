/*
 * An X509TrustManager that checks client and server certificate chains by passing each call to the
 * platform's default X509TrustManager. That default manager is looked up again on every check from
 * a freshly initialized TrustManagerFactory. The class itself reports no accepted issuers.
 */
package app.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager {

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] x509Certificates = new X509Certificate[0];
        return x509Certificates;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs,
                                   String authType) throws CertificateException {
        getDefaultTrustManager().checkClientTrusted(certs, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs,
                                   String authType) throws CertificateException {
        getDefaultTrustManager().checkServerTrusted(certs, authType);
    }

    // Certificate validation is delegated to the platform's default trust store
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        // Initializing the factory with a null KeyStore makes it use the system's default trust
        // anchors.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Factory errors are wrapped as CertificateException, so callers see the same
            // exception type as for a rejected chain. The final throw covers a factory that offers
            // no X509 manager.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

}
