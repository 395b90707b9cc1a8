// Stand-in for one of the vendored crypto library's digests; which one is hidden with the caller's names, this one is SHA-384.
package com.jetbrains.security.verify.vendor.crypto.core.hash;

import com.jetbrains.security.verify.vendor.crypto.core.HashFunction;

public class FourthHash extends HashFunction {
  public FourthHash() {
    super("SHA-384");
  }
}
