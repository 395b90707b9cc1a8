// Stand-in for one of the vendored crypto library's digests; which one is hidden with the caller's names, this one is SHA-512.
package com.jetbrains.security.verify.vendor.crypto.core.hash;

import com.jetbrains.security.verify.vendor.crypto.core.HashFunction;

public class FifthHash extends HashFunction {
  public FifthHash() {
    super("SHA-512");
  }
}
