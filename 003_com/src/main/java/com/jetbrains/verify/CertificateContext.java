package com.jetbrains.verify;

/** What a verification yields: the verified value and what it is bound to (a key binding, a hash and its cipher …). */
public final class CertificateContext<A, B> {
  private final A first;
  private final B second;

  /**
   * Both values are kept as given; either may be null.
   */
  public CertificateContext(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }
}
