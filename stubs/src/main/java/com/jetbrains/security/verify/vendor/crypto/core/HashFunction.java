// Stand-in for the vendored crypto library's digest: a message digest of the JDK under the algorithm's name.
package com.jetbrains.security.verify.vendor.crypto.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashFunction {
  protected final MessageDigest digest;

  protected HashFunction(String algorithm) {
    try {
      digest = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
