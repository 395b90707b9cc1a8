// Stand-in for the platform's OffsetKey: names an offset completion keeps track of in its offset map.
package com.intellij.codeInsight.completion;

public final class OffsetKey {
  private final String myName;

  private OffsetKey(String name) {
    myName = name;
  }

  public static OffsetKey create(String name) {
    return new OffsetKey(name);
  }

  @Override
  public String toString() {
    return myName;
  }
}
