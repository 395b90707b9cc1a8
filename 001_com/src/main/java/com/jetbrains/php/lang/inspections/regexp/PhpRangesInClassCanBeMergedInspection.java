/*
 * Reports adjacent alphabetic entries in a regex character class, where a range is directly
 * followed by the character or range that starts right after it, or directly preceded by the one
 * that ends right before it. It offers a quick fix that folds the second entry into the first
 * range. The visitor hands each class to the pair check in PhpCoveredCharacterInClassInspection,
 * and the callback here decides adjacency from the code points of both entries. The problem is
 * registered on the second entry. The fix targets the first element and keeps the second through a
 * smart pointer, rewrites one bound of the first range with the matching bound of the second, then
 * deletes the second.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.jetbrains.php.PhpBundle;

import java.util.Arrays;

import org.intellij.lang.regexp.inspection.RegExpReplacementUtil;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpCharRange;
import org.intellij.lang.regexp.psi.RegExpClass;
import org.intellij.lang.regexp.psi.RegExpClassElement;
import org.intellij.lang.regexp.psi.RegExpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRangesInClassCanBeMergedInspection extends LocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new RegExpElementVisitor() {
      @Override
      public void visitRegExpClass(RegExpClass regExpClass) {
        PhpCoveredCharacterInClassInspection.checkEnumeratedElements(
          regExpClass, (first, second) -> {
            // Only a range can absorb a neighbour, so a first element that is a single character
            // gives null and the pair is skipped at the null check; the second element may be
            // either a range or a single character.
            PhpCoveredCharacterInClassInspection.CharRange fRange =
              first instanceof RegExpCharRange ? PhpCoveredCharacterInClassInspection.getRange(first) : null;
            PhpCoveredCharacterInClassInspection.CharRange sRange =
              second instanceof RegExpCharRange || second instanceof RegExpChar
              ? PhpCoveredCharacterInClassInspection.getRange(second)
              : null;
            if (fRange == null || sRange == null) return false;
            int fFrom = fRange.getFrom();
            int fTo = fRange.getTo();
            int sFrom = sRange.getFrom();
            int sTo = sRange.getTo();
            if (!areCharactersValidAlphabetic(fFrom, fTo, sFrom, sTo)) return false;
            // Adjacency is tested in both directions: for a-c then d, 'c' + 1 equals 'd' so append
            // is true; for d-f then c, 'c' + 1 equals 'd', the start of the first range, so the
            // second entry is merged in front instead.
            boolean append = fTo + 1 == sFrom;
            if (append || sTo + 1 == fFrom) {
              holder.problem(second, PhpBundle.message("inspection.message.can.be.merged.with", first.getText()))
                .fix(new PhpMergeRangesQuickFix(first, second, append))
                .register();
              return true;
            }
            return false;
          }
        );
      }
    };
  }

  /**
   * Every given code point must be positive and alphabetic, so adjacent ranges of digits or
   * punctuation are never reported.
   */
  private static boolean areCharactersValidAlphabetic(final int... chars) {
    return Arrays.stream(chars).allMatch(i -> i > 0 && Character.isAlphabetic(i));
  }

  /**
   * The first element is the range that grows; the constructor hands it to the superclass as the
   * action's target, while its text is kept for the displayed name.
   */
  private static class PhpMergeRangesQuickFix extends PsiUpdateModCommandAction<RegExpClassElement> {
    @NlsSafe private final String myRangeToMergeText;
    private final boolean myAppend;
    /**
     * The second element is not the action's target, so it is held through a smart pointer and
     * mapped to a writable copy only when the fix runs.
     */
    private final SmartPsiElementPointer<RegExpClassElement> myElementToMergePointer;

    private PhpMergeRangesQuickFix(RegExpClassElement first, RegExpClassElement second, boolean append) {
      super(first);
      myElementToMergePointer = SmartPointerManager.createPointer(second);
      myRangeToMergeText = first.getText();
      myAppend = append;
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull RegExpClassElement element) {
      return Presentation.of(PhpBundle.message("intention.name.merge.with", myRangeToMergeText));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull RegExpClassElement rangeToMergeInto, @NotNull ModPsiUpdater updater) {
      RegExpClassElement elementToMerge = updater.getWritable(myElementToMergePointer.getElement());
      if (elementToMerge == null) return;
      final RegExpChar charToReplaceRangeBound = getCharToReplaceRangeBound(elementToMerge);
      // The cast holds because the visitor builds this fix only when the first element is a
      // RegExpCharRange.
      final RegExpChar to = ((RegExpCharRange)rangeToMergeInto).getTo();
      final RegExpChar from = ((RegExpCharRange)rangeToMergeInto).getFrom();
      if (to == null || charToReplaceRangeBound == null) return;
      // Appending replaces the upper bound, so a-c with d-f becomes a-f; otherwise the lower bound
      // is replaced, so d-f with a-c becomes a-f.
      if (myAppend) {
        RegExpReplacementUtil.replaceInContext(to, charToReplaceRangeBound.getText());
      }
      else {
        RegExpReplacementUtil.replaceInContext(from, charToReplaceRangeBound.getText());
      }
      // The document is committed before the second element is removed, so the deletion works on a
      // tree that matches the bound replacement just made.
      PsiDocumentManager.getInstance(context.project())
        .commitDocument(elementToMerge.getContainingFile().getViewProvider().getDocument());
      elementToMerge.delete();
    }

    /**
     * A single character is itself the new bound; a range gives its end when appending and its
     * start otherwise, and any other element gives null, which makes invoke do nothing.
     */
    private @Nullable RegExpChar getCharToReplaceRangeBound(PsiElement elementToMerge) {
      if (elementToMerge instanceof RegExpChar) return (RegExpChar)elementToMerge;
      if (elementToMerge instanceof RegExpCharRange) {
        return myAppend ? ((RegExpCharRange)elementToMerge).getTo() : ((RegExpCharRange)elementToMerge).getFrom();
      }
      return null;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.merge.with.adjustment.range");
    }
  }
}
