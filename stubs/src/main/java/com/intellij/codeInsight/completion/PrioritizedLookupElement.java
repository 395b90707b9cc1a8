// Stand-in for the platform's PrioritizedLookupElement: a variant with a priority, grouping or explicit proximity the
// lookup list sorts by (higher first), wrapped around the variant itself (re-prioritizing one replaces its values).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;

public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElementDecorator<T> {
  private final double myPriority;
  private final int myExplicitProximity;
  private final int myGrouping;

  private PrioritizedLookupElement(T delegate, double priority, int grouping, int explicitProximity) {
    super(delegate);
    myPriority = priority;
    myGrouping = grouping;
    myExplicitProximity = explicitProximity;
  }

  public double getPriority() {
    return myPriority;
  }

  public int getGrouping() {
    return myGrouping;
  }

  public int getExplicitProximity() {
    return myExplicitProximity;
  }

  public static LookupElement withPriority(LookupElement element, double priority) {
    // Only a PrioritizedLookupElement at the top is found. The platform also looks through other
    // decorators (LookupElement.as), so here one wrapped inside another decorator keeps its
    // values, and the new wrapper starts from 0 for whichever values are not given.
    PrioritizedLookupElement<?> prioritized = element instanceof PrioritizedLookupElement<?> p ? p : null;
    LookupElement inner = prioritized != null ? prioritized.getDelegate() : element;
    return new PrioritizedLookupElement<>(inner, priority, prioritized == null ? 0 : prioritized.myGrouping,
                                          prioritized == null ? 0 : prioritized.myExplicitProximity);
  }

  public static LookupElement withGrouping(LookupElement element, int grouping) {
    PrioritizedLookupElement<?> prioritized = element instanceof PrioritizedLookupElement<?> p ? p : null;
    LookupElement inner = prioritized != null ? prioritized.getDelegate() : element;
    return new PrioritizedLookupElement<>(inner, prioritized == null ? 0 : prioritized.myPriority, grouping,
                                          prioritized == null ? 0 : prioritized.myExplicitProximity);
  }

  public static LookupElement withExplicitProximity(LookupElement element, int explicitProximity) {
    PrioritizedLookupElement<?> prioritized = element instanceof PrioritizedLookupElement<?> p ? p : null;
    LookupElement inner = prioritized != null ? prioritized.getDelegate() : element;
    return new PrioritizedLookupElement<>(inner, prioritized == null ? 0 : prioritized.myPriority,
                                          prioritized == null ? 0 : prioritized.myGrouping, explicitProximity);
  }

}
