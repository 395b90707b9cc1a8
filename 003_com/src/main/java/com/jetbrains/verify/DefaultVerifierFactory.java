package com.jetbrains.verify;

/**
 * The verifier {@link VerifierFactory} keeps under this name. Which certificate format it reads is hidden with the
 * factory's string table, so it verifies nothing: every certificate is refused.
 */
final class DefaultVerifierFactory extends VerifierFactory {
  @Override
  public CertificateContext createVerifier(char keyHigh, short keyMid, String name, String value, int keyLow)
    throws VerifyException {
    // Throws for any arguments, so callers never get a CertificateContext from this factory.
    throw new VerifyException();
  }
}
