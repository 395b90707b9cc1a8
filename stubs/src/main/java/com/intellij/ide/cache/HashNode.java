// Stand-in for the platform's HashNode: a key node that mixes two seeds and derives a key from them.
package com.intellij.ide.cache;

public class HashNode {
  private final long seed;

  HashNode(long seed) {
    this.seed = seed;
  }

  public static HashNode create(long first, long second, Object context) {
    return new HashNode(first ^ second);
  }

  public long derive(long salt) {
    return seed ^ salt;
  }
}
