package com.jetbrains.codeWithMe.licensing

/** Checks licence certificate chains against the trusted root certificates (PEM text); called through the hidden member table. */
class CertificateVerifier(val trustedRoots: List<ByteArray>)
