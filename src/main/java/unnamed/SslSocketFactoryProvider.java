/*
 * Builds a TLS SSLSocketFactory from the trust settings given at construction. With trustAll set,
 * it installs a TrustAllManager. Otherwise, with a non-empty certificate list, it loads each X.509
 * certificate into an in-memory KeyStore and uses trust managers from the default
 * TrustManagerFactory over that store. In the remaining case managers stays null, and SSLContext
 * uses the platform's default trust managers.
 */
package unnamed;

import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class SslSocketFactoryProvider {
    public List<MilatroCertificate> certificates;
    public boolean trustAll;

    public SslSocketFactoryProvider(List<MilatroCertificate> certificates, boolean trustAll) {
        this.certificates = certificates;
        this.trustAll = trustAll;
    }

    public final SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] managers = null;

        if (this.trustAll) {
            TrustManager trustAllManager = new TrustAllManager();
            managers = new TrustManager[]{trustAllManager};
        } else if (this.certificates != null && !this.certificates.isEmpty()) {
            try {
                String alias;
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                // Loading with a null stream initializes an empty key store, which must happen
                // before any entry is set.
                keyStore.load(null, null);
                for (int i = 0; i < this.certificates.size(); i++) {
                    // Null streams are skipped, and each stream that is read is closed in finally,
                    // even when parsing fails.
                    InputStream inputStream = this.certificates.get(i).inputStream;
                    if (inputStream != null) {
                        CertificateFactory cert = CertificateFactory.getInstance("X.509");
                        try {
                            Certificate certificate = cert.generateCertificate(inputStream);
                            // Aliases use the list index, so they stay unique even when skipped
                            // entries leave gaps such as certificate_0 followed by certificate_2.
                            alias = "certificate_" + String.valueOf(i);
                            keyStore.setCertificateEntry(alias, certificate);
                        } finally {
                            inputStream.close();
                        }
                    }
                }

                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                managers = factory.getTrustManagers();
            } catch (KeyStoreException ex) {
                ex.printStackTrace();
            } catch (CertificateException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered.
        sslContext.init(null, managers, new SecureRandom());
        return sslContext.getSocketFactory();
    }
}
