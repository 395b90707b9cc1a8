// Stand-in for the platform's SearchRequestCollector: the word searches a reference searcher asks for, run by the
// reference search after its searchers (ReferencesSearch): each occurrence of the word in the scope is looked at.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestCollector {
  /** One word search: the word, where, whether its case counts, the element searched for and the processor, if any. */
  public record WordRequest(String word, SearchScope scope, short searchContext, boolean caseSensitive, PsiElement target,
                            RequestResultProcessor processor) {
  }

  private final List<WordRequest> myRequests = new ArrayList<>();

  /** Asks for the references to the target at each occurrence of the word. */
  public void searchWord(String word, SearchScope scope, short searchContext, boolean caseSensitive, PsiElement searchTarget) {
    searchWord(word, scope, searchContext, caseSensitive, searchTarget, null);
  }

  /** Asks for each occurrence of the word to be handed to the processor (null: the references to the target there). */
  public void searchWord(String word, SearchScope scope, short searchContext, boolean caseSensitive, PsiElement searchTarget,
                         RequestResultProcessor processor) {
    myRequests.add(new WordRequest(word, scope, searchContext, caseSensitive, searchTarget, processor));
  }

  /** The requests asked for since the last call, which are then forgotten. */
  public List<WordRequest> takeRequests() {
    List<WordRequest> requests = new ArrayList<>(myRequests);
    myRequests.clear();
    return requests;
  }
}
