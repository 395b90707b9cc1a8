// Stand-in for the platform's CompletionSorter: the weighers a lookup list orders its variants by, first weigher
// first; weighers are placed before or after another by its id.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.LiveTemplateWeigher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CompletionSorter {
  private final List<LookupElementWeigher> myWeighers;

  private CompletionSorter(List<LookupElementWeigher> weighers) {
    myWeighers = weighers;
  }

  public static CompletionSorter emptySorter() {
    return new CompletionSorter(List.of());
  }

  /**
   * The platform's default order, by the ids other weighers are placed around: live templates, variants the typed
   * prefix starts (case as typed first), variants that match at the start rather than in the middle, usage
   * statistics and proximity (neither kept by this host: they weigh all alike), shorter variants lifted.
   */
  public static CompletionSorter defaultSorter(CompletionParameters parameters, PrefixMatcher matcher) {
    String prefix = matcher.getPrefix();
    return emptySorter()
      .weigh(new LiveTemplateWeigher())
      .weigh(new LookupElementWeigher("prefix") {
        @Override
        public Comparable weigh(LookupElement element) {
          return !prefix.isEmpty() && element.getAllLookupStrings().stream().anyMatch(s -> s.startsWith(prefix)) ? 0 : 1;
        }
      })
      .weigh(new LookupElementWeigher("middleMatching") {
        @Override
        public Comparable weigh(LookupElement element) {
          String lowerPrefix = prefix.toLowerCase();
          return element.getAllLookupStrings().stream().anyMatch(s -> s.toLowerCase().startsWith(lowerPrefix)) ? 0 : 1;
        }
      })
      .weigh(constant("stats"))
      .weigh(constant("proximity"))
      .weigh(new LookupElementWeigher("liftShorter") {
        @Override
        public Comparable weigh(LookupElement element) {
          return element.getLookupString().length();
        }
      });
  }

  private static LookupElementWeigher constant(String id) {
    return new LookupElementWeigher(id) {
      @Override
      public Comparable weigh(LookupElement element) {
        return 0;
      }
    };
  }

  public CompletionSorter weigh(LookupElementWeigher weigher) {
    List<LookupElementWeigher> weighers = new ArrayList<>(myWeighers);
    weighers.add(weigher);
    return new CompletionSorter(weighers);
  }

  /** The weighers put just before the one of that id (at the end when there is none). */
  public CompletionSorter weighBefore(String beforeId, LookupElementWeigher... weighers) {
    return insert(indexOf(beforeId), weighers);
  }

  /** The weighers put just after the one of that id (at the end when there is none). */
  public CompletionSorter weighAfter(String afterId, LookupElementWeigher... weighers) {
    int index = indexOf(afterId);
    return insert(index < 0 ? -1 : index + 1, weighers);
  }

  public List<LookupElementWeigher> getWeighers() {
    return List.copyOf(myWeighers);
  }

  private int indexOf(String id) {
    for (int i = 0; i < myWeighers.size(); i++) {
      if (id.equals(myWeighers.get(i).toString())) return i;
    }
    return -1;
  }

  private CompletionSorter insert(int index, LookupElementWeigher[] weighers) {
    List<LookupElementWeigher> result = new ArrayList<>(myWeighers);
    result.addAll(index < 0 ? result.size() : index, Arrays.asList(weighers));
    return new CompletionSorter(result);
  }
}
