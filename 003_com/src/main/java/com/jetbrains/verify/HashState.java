package com.jetbrains.verify;

/** The running state of a {@link HashEngine}: its seed, the version it started at. */
final class HashState {
  final long seed;
  final int version;

  /**
   * Both fields are final and set only here.
   */
  HashState(long seed, int version) {
    this.seed = seed;
    this.version = version;
  }
}
