package com.jetbrains.php.arrangement;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entries of the PHP elements being arranged, found by their elements.
 */
public class PhpArrangementInfo {
  /**
   * Insertion order is kept. Entries are keyed by element, so a second entry for the same element
   * replaces the first.
   */
  private final Map<PsiElement, PhpElementArrangementEntryBase> myEntries = new LinkedHashMap<>();

  public void addEntry(@NotNull PhpElementArrangementEntryBase entry) {
    myEntries.put(entry.getElement(), entry);
  }

  public @Nullable PhpElementArrangementEntryBase getEntry(@NotNull PsiElement element) {
    return myEntries.get(element);
  }

  /** The entries of those elements that have one, in the elements' order (a new list the caller may change). */
  public @NotNull List<PhpElementArrangementEntryBase> getEntries(PsiElement @NotNull [] elements) {
    List<PhpElementArrangementEntryBase> entries = new ArrayList<>();
    for (PsiElement element : elements) {
      PhpElementArrangementEntryBase entry = myEntries.get(element);
      // Elements without an entry are skipped, so the list may be shorter than the array, or
      // empty.
      if (entry != null) entries.add(entry);
    }
    return entries;
  }
}
