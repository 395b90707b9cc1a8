package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

/**
 * A completion result set seen through PHP's sorting: the elements added may be filtered (smart completion keeps those
 * of the expected type) or recorded before they reach the wrapped result set.
 */
public interface CompletionResultSetWrapper {
  /**
   * An added element may be dropped or only recorded, so it need not reach getResult().
   */
  void addElement(@NotNull LookupElement element);

  void addAllElements(@NotNull Iterable<? extends LookupElement> elements);

  /**
   * The matcher that decides which added elements fit the typed prefix.
   */
  @NotNull PrefixMatcher getPrefixMatcher();

  /** The result set the elements go to. */
  @NotNull CompletionResultSet getResult();
}
