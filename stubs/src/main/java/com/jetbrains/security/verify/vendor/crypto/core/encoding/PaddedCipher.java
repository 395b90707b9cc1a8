// Stand-in for the vendored crypto library's PKCS #1 padded cipher over an engine.
package com.jetbrains.security.verify.vendor.crypto.core.encoding;

import com.jetbrains.security.verify.vendor.crypto.core.engine.CipherEngine;

public class PaddedCipher {
  public final CipherEngine engine;

  public PaddedCipher(long key, CipherEngine engine) {
    this.engine = engine;
  }
}
