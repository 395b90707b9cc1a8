// Stand-in for the platform's CompletionResultSet: collects the variants whose lookup strings the prefix matcher accepts; stopHere ends the contributors' run.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.function.Consumer;

public class CompletionResultSet {
  private final PrefixMatcher myPrefixMatcher;
  private final Consumer<? super LookupElement> myConsumer;
  private final boolean[] myStopped;

  public CompletionResultSet(PrefixMatcher prefixMatcher, Consumer<? super LookupElement> consumer) {
    this(prefixMatcher, consumer, new boolean[1]);
  }

  private CompletionResultSet(PrefixMatcher prefixMatcher, Consumer<? super LookupElement> consumer, boolean[] stopped) {
    myPrefixMatcher = prefixMatcher;
    myConsumer = consumer;
    myStopped = stopped;
  }

  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  public void addElement(LookupElement element) {
    if (element.isValid() && myPrefixMatcher.prefixMatches(element)) myConsumer.accept(element);
  }

  public void addAllElements(Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) {
      addElement(element);
    }
  }

  public CompletionResultSet withPrefixMatcher(PrefixMatcher matcher) {
    return new CompletionResultSet(matcher, myConsumer, myStopped);
  }

  public CompletionResultSet withPrefixMatcher(String prefix) {
    return withPrefixMatcher(myPrefixMatcher.cloneWithPrefix(prefix));
  }

  /** The variants added through the result go to a lookup list ordered by the sorter (this host shows no list). */
  public CompletionResultSet withRelevanceSorter(CompletionSorter sorter) {
    return new CompletionResultSet(myPrefixMatcher, myConsumer, myStopped);
  }

  public void stopHere() {
    myStopped[0] = true;
  }

  public boolean isStopped() {
    return myStopped[0];
  }

  /** Advertisements show under a lookup list; a headless run has no list. */
  public void addLookupAdvertisement(String text) {
  }

  /** Asks for completion to be run again whenever the prefix changes (this host runs it once: nothing to restart). */
  public void restartCompletionOnAnyPrefixChange() {
  }
}
