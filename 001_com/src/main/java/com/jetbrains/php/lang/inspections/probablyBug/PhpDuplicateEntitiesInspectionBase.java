/*
 * Finds entries of a parent PSI element whose checked parts are equivalent and reports each later
 * duplicate against the first matching entry. Subclasses supply the entries, the sub-element to
 * compare and the reporting. processDuplicateEntries takes the entries in list order, builds
 * index-keyed maps of compared elements and comment texts, and then compares pairs. Entries
 * already reported are skipped, so each one is reported at most once.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDuplicateEntitiesInspectionBase<P extends PsiElement, E extends PsiElement> extends PhpInspection {

  /**
   * Called once per duplicate; originalEntry is always the lower-index entry of the pair.
   */
  protected abstract void registerDuplicatedEntry(@NotNull ProblemsHolder holder, E duplicatedEntry, E originalEntry);

  /**
   * The order of this list decides which entry counts as the original, since earlier entries win.
   */
  protected abstract List<E> getElements(@NotNull P parent);

  /**
   * Returning null drops the entry from comparison, so it is never reported and never matched.
   */
  protected PsiElement getElementToCheckDuplication(@NotNull E element) {
    return element;
  }

  protected boolean isApplicable(@NotNull PsiElement elementToCheck) {
    return true;
  }

  /**
   * Entry point for subclasses; a fresh processed-index set is made per call, so no state carries
   * over between parents.
   */
  protected void processDuplicateEntries(@NotNull P parent, ProblemsHolder holder) {
    List<E> elements = getElements(parent);
    Int2ObjectMap<PsiElement> elementsToCheck = getElementsToCheck(elements);
    Int2ObjectMap<String> elementsCommentsTexts = collectCommentsTexts(elements);
    processDuplicateEntries(elements, new IntOpenHashSet(), elementsCommentsTexts, elementsToCheck, holder);
  }

  /**
   * Keys are positions in the entry list; entries that are null or not applicable have no key.
   */
  @NotNull
  private Int2ObjectMap<PsiElement> getElementsToCheck(List<E> elements) {
    Int2ObjectMap<PsiElement> res = new Int2ObjectOpenHashMap<>();
    for (int i = 0; i < elements.size(); i++) {
      PsiElement elementToCheck = getElementToCheckDuplication(elements.get(i));
      if (elementToCheck != null && isApplicable(elementToCheck)) {
        res.put(i, elementToCheck);
      }
    }
    return res;
  }

  /**
   * Pairwise scan over all i < j. Example: with entries A, B, C where B and C both equal A, both
   * are reported against A at i=0, and i=1 and i=2 are then skipped.
   */
  private void processDuplicateEntries(List<E> elements,
                                       IntSet processedCasesIndices,
                                       Int2ObjectMap<String> elementsCommentsTexts,
                                       Int2ObjectMap<PsiElement> elementsToCheck,
                                       @NotNull ProblemsHolder holder) {
    for (int i = 0; i < elements.size(); i++) {
      E caseToCheck = elements.get(i);
      // An already reported duplicate never becomes the original for a later match, which avoids
      // chains like C reported against B.
      if (processedCasesIndices.contains(i)) continue;
      for (int j = i + 1; j < elements.size(); j++) {
        if (!processedCasesIndices.contains(j) && areCaseBodiesEquivalent(i, j, elementsToCheck, elementsCommentsTexts)) {
          registerDuplicatedEntry(holder, elements.get(j), caseToCheck);
          processedCasesIndices.add(j);
        }
      }
    }
  }

  /**
   * Comments are taken from the direct children of the whole entry, not only the checked element.
   * Entries without comment children get no key, and their lookup yields null.
   */
  private Int2ObjectMap<String> collectCommentsTexts(List<E> elementsToCheck) {
    Int2ObjectMap<String> result = new Int2ObjectOpenHashMap<>();
    for (int i = 0; i < elementsToCheck.size(); i++) {
      PsiComment[] comments = PsiTreeUtil.getChildrenOfType(elementsToCheck.get(i), PsiComment.class);
      if (comments == null) continue;
      // Texts are concatenated with no separator, so only the same comments in the same order
      // compare equal.
      result.put(i, Arrays.stream(comments).map(PsiElement::getText).collect(Collectors.joining()));
    }
    return result;
  }

  private static boolean areCaseBodiesEquivalent(int firstCaseIdx,
                                                 int secondCaseIdx,
                                                 Int2ObjectMap<PsiElement> elementsToCheck,
                                                 Int2ObjectMap<String> elementsCommentsTexts) {
    PsiElement firstBody = elementsToCheck.get(firstCaseIdx);
    PsiElement secondBody = elementsToCheck.get(secondCaseIdx);
    // Entries left out of the map never match anything.
    if (firstBody == null || secondBody == null) return false;
    // Two entries with no comments both yield null here, which counts as equal. The comment check
    // runs first and short-circuits the tree comparison.
    return Objects.equals(elementsCommentsTexts.get(firstCaseIdx), elementsCommentsTexts.get(secondCaseIdx)) &&
           PsiEquivalenceUtil.areEquivalent(firstBody, secondBody, null, true);
  }
}
