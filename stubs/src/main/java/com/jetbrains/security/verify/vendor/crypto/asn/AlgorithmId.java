// Stand-in for the vendored crypto library's algorithm identifier (an object identifier in dotted form).
package com.jetbrains.security.verify.vendor.crypto.asn;

public class AlgorithmId {
  public final String id;

  public AlgorithmId(String id) {
    this.id = id;
  }
}
