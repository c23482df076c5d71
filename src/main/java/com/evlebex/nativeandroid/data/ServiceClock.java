/*
 * Service time learned from signed health replies, for devices whose own clock cannot be trusted
 * (TV boxes often boot with a wrong date). accept() anchors a verified issuedAt to the monotonic
 * clock: the server signed somewhere between sending and receiving, so the midpoint of that round
 * trip is taken as the signing moment. now() runs the anchor forward and returns null once the
 * reply's own expiresAt has passed or before any reply was accepted. socketFactory() gives TLS
 * that checks server certificates against the platform's trust anchors at service time instead of
 * device time, so a TV whose clock is years off still rejects expired certificates and accepts
 * valid ones. Hostname checks stay with the HTTPS connection.
 */
package com.evlebex.nativeandroid.data;

import android.os.SystemClock;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class ServiceClock {
  private Instant issuedAt;
  private Instant expiresAt;
  private long anchorElapsed;
  private SSLSocketFactory factory;

  /** Takes a verified reply's time window; the elapsed values bracket its round trip. */
  synchronized void accept(Instant issuedAt, Instant expiresAt, long requestElapsedMs, long responseElapsedMs) {
    if (issuedAt == null || expiresAt == null || !expiresAt.isAfter(issuedAt)
        || responseElapsedMs < requestElapsedMs) return;
    this.issuedAt = issuedAt;
    this.expiresAt = expiresAt;
    anchorElapsed = requestElapsedMs + (responseElapsedMs - requestElapsedMs) / 2;
  }

  synchronized Instant now() {
    if (issuedAt == null) return null;
    Instant now = issuedAt.plusMillis(SystemClock.elapsedRealtime() - anchorElapsed);
    return now.isAfter(expiresAt) ? null : now;
  }

  /** TLS over the platform trust anchors, judged at service time when each handshake runs. */
  synchronized SSLSocketFactory socketFactory() throws IOException {
    if (factory != null) return factory;
    try {
      TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      platform.init((KeyStore) null);
      Set<TrustAnchor> anchors = new HashSet<>();
      for (TrustManager manager : platform.getTrustManagers()) {
        if (manager instanceof X509TrustManager x509) {
          for (X509Certificate issuer : x509.getAcceptedIssuers()) anchors.add(new TrustAnchor(issuer, null));
        }
      }
      if (anchors.isEmpty()) throw new GeneralSecurityException("TLS_TRUST");
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {new AtServiceTime(anchors)}, null);
      return factory = context.getSocketFactory();
    } catch (GeneralSecurityException exception) {
      throw new IOException("TLS_TRUST", exception);
    }
  }

  private final class AtServiceTime implements X509TrustManager {
    private final Set<TrustAnchor> anchors;
    AtServiceTime(Set<TrustAnchor> anchors) { this.anchors = anchors; }

    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      Instant at = now();
      if (at == null) throw new CertificateException("CLOCK_EXPIRED");
      if (chain == null || chain.length == 0) throw new CertificateException("TLS_CHAIN");
      try {
        // The path is built from whatever the server sent, in any order, up to a platform anchor.
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(chain[0]);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
        parameters.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Arrays.asList(chain))));
        parameters.setDate(Date.from(at));
        parameters.setRevocationEnabled(false);
        CertPathBuilder.getInstance("PKIX").build(parameters);
        List<String> usage = chain[0].getExtendedKeyUsage();
        if (usage != null && !usage.contains("1.3.6.1.5.5.7.3.1") && !usage.contains("2.5.29.37.0")) {
          throw new CertificateException("TLS_USAGE");
        }
      } catch (GeneralSecurityException exception) {
        throw exception instanceof CertificateException certificate ? certificate
            : new CertificateException("TLS_PATH", exception);
      }
    }
    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("TLS_CLIENT");
    }
    @Override public X509Certificate[] getAcceptedIssuers() {
      return anchors.stream().map(TrustAnchor::getTrustedCert).toArray(X509Certificate[]::new);
    }
  }
}
