// Stand-in for the platform's CertificateManager: the trust manager of the JDK's default trust store.
package com.intellij.util.net.ssl;

import com.intellij.openapi.application.PathManager;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public final class CertificateManager {
  public static final String DEFAULT_PATH = PathManager.getConfigDir().resolve("ssl").resolve("cacerts").toString();
  private static final CertificateManager INSTANCE = new CertificateManager();

  public static CertificateManager getInstance() {
    return INSTANCE;
  }

  public X509TrustManager getTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Only the JDK's default store is used; the platform's manager also trusts the certificates
      // kept at DEFAULT_PATH.
      factory.init((KeyStore)null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager x509) return x509;
      }
      throw new IllegalStateException("No X.509 trust manager");
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
