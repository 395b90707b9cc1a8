// Stand-in for the platform's c3: the same key node as HashNode under its short name.
package com.intellij.ide.cache;

public class c3 extends HashNode {
  c3(long seed) {
    super(seed);
  }

  public static c3 a(long first, long second, Object context) {
    return new c3(HashNode.create(first, second, context).derive(0L));
  }

  public long a(long salt) {
    return derive(salt);
  }
}
