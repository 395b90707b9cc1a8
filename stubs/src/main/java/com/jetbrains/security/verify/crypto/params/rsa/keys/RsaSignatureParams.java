// Stand-in for the crypto library's RSA key parameters: whether the key is private, its modulus and exponent.
package com.jetbrains.security.verify.crypto.params.rsa.keys;

import java.math.BigInteger;

public class RsaSignatureParams extends com.jetbrains.security.verify.vendor.crypto.core.params.RsaSignatureParams {
  public final boolean isPrivate;
  public final BigInteger modulus;
  public final BigInteger exponent;

  public RsaSignatureParams(boolean isPrivate, long key, BigInteger modulus, BigInteger exponent) {
    this.isPrivate = isPrivate;
    this.modulus = modulus;
    this.exponent = exponent;
  }
}
