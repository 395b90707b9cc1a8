package com.jetbrains.verify;

import java.security.cert.X509Certificate;
import java.util.List;

/** The certificates a signature carries, leaf first. */
final class CertificateChain {
  final List<X509Certificate> certificates;

  CertificateChain(List<X509Certificate> certificates) {
    // An unmodifiable copy: later changes to the given list do not show, and null elements throw.
    this.certificates = List.copyOf(certificates);
  }
}
