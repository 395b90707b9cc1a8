// Stand-in for the vendored crypto library's digest info: the algorithm and the digest it names.
package com.jetbrains.security.verify.vendor.crypto.asn.info;

public class HashInfo {
  public final AlgorithmDescriptor algorithm;
  public final byte[] digest;

  public HashInfo(long key, AlgorithmDescriptor algorithm, byte[] digest) {
    this.algorithm = algorithm;
    this.digest = digest.clone();
  }
}
