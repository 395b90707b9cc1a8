// Stand-in for the platform's CompletionSorter: the weighers a lookup list orders its variants by, first weigher first.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElementWeigher;

import java.util.ArrayList;
import java.util.List;

public final class CompletionSorter {
  private final List<LookupElementWeigher> myWeighers;

  private CompletionSorter(List<LookupElementWeigher> weighers) {
    myWeighers = weighers;
  }

  public static CompletionSorter emptySorter() {
    return new CompletionSorter(List.of());
  }

  public CompletionSorter weigh(LookupElementWeigher weigher) {
    List<LookupElementWeigher> weighers = new ArrayList<>(myWeighers);
    weighers.add(weigher);
    return new CompletionSorter(weighers);
  }
}
