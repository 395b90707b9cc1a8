// Stand-in for the platform's LookupElementWeigher: gives each completion variant a weight the lookup list sorts by.
package com.intellij.codeInsight.lookup;

public abstract class LookupElementWeigher {
  private final String myId;

  protected LookupElementWeigher(String id) {
    myId = id;
  }

  public abstract Comparable weigh(LookupElement element);

  @Override
  public String toString() {
    return myId;
  }
}
