// Stand-in for the platform's LookupElementWeigher: gives each completion variant a weight the lookup list sorts by
// (ascending; a negated weigher sorts descending). The id lets a sorter place other weighers before or after it.
package com.intellij.codeInsight.lookup;

public abstract class LookupElementWeigher {
  private final String myId;
  private final boolean myNegated;
  private final boolean myPrefixDependent;

  protected LookupElementWeigher(String id, boolean negated, boolean dependsOnPrefix) {
    myId = id;
    myNegated = negated;
    myPrefixDependent = dependsOnPrefix;
  }

  protected LookupElementWeigher(String id) {
    this(id, false, false);
  }

  public boolean isNegated() {
    return myNegated;
  }

  public boolean isPrefixDependent() {
    return myPrefixDependent;
  }

  /** The variant's weight; by default the one that needs no context. */
  public Comparable weigh(LookupElement element, WeighingContext context) {
    return weigh(element);
  }

  public Comparable weigh(LookupElement element) {
    throw new UnsupportedOperationException("weigh not implemented in " + getClass());
  }

  @Override
  public String toString() {
    return myId;
  }
}
