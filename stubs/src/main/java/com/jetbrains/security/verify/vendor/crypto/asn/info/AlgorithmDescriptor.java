// Stand-in for the vendored crypto library's algorithm identifier with its parameters.
package com.jetbrains.security.verify.vendor.crypto.asn.info;

import com.jetbrains.security.verify.vendor.crypto.asn.AlgorithmId;
import com.jetbrains.security.verify.vendor.crypto.asn.NullElement;

public class AlgorithmDescriptor {
  public final AlgorithmId algorithm;
  public final NullElement parameters;

  public AlgorithmDescriptor(AlgorithmId algorithm, NullElement parameters, long key) {
    this.algorithm = algorithm;
    this.parameters = parameters;
  }
}
