/*
 * Reports a leading or trailing .* in a pattern obtained through
 * getPregMatchPatternWithoutMatches, and offers to delete it. Without an anchor, such a closure
 * does not change whether the pattern matches. The pattern literal and its parsed branch come from
 * helpers on PhpPregMatchWithoutEffectiveRegexpInspection. getClosureWithTextRange turns the first
 * and last atoms into deletable elements with highlight ranges inside the literal.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;

import org.intellij.lang.regexp.psi.RegExpAtom;
import org.intellij.lang.regexp.psi.RegExpBranch;
import org.intellij.lang.regexp.psi.RegExpClosure;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPregMatchRedundantClosureInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(final FunctionReference reference) {
        final StringLiteralExpression pattern = PhpPregMatchWithoutEffectiveRegexpInspection.getPregMatchPatternWithoutMatches(reference);
        if (pattern == null) return;

        final RegExpBranch branch = PhpPregMatchWithoutEffectiveRegexpInspection.getBranch(pattern);
        if (branch == null) return;

        final List<RegExpAtom> atoms = Arrays.asList(branch.getAtoms());
        // Patterns with any line-start or line-end atom are skipped, because next to an anchor a
        // leading or trailing .* can decide whether the match succeeds. An empty branch has no
        // atoms to check.
        if (atoms.isEmpty() || ContainerUtil.exists(atoms, e -> PhpPregMatchWithoutEffectiveRegexpInspection.isLineStart(e) ||
                                                                PhpPregMatchWithoutEffectiveRegexpInspection.isLineEnd(e))) {
          return;
        }

        final Pair<PsiElement, TextRange> startClosure = getClosureWithTextRange(atoms.get(0));
        // The last atom is checked only when it is not also the first, so a pattern that is just
        // .* is reported once, not twice.
        final Pair<PsiElement, TextRange> endClosure = atoms.size() > 1 ? getClosureWithTextRange(atoms.get(atoms.size() - 1)) : null;

        final String message = PhpBundle.message("inspection.php.preg.match.redundant.closure");
        // Each closure becomes a separate problem with its own range and delete fix, so either end
        // can be removed independently.
        if (startClosure != null) {
          holder.problem(pattern, message)
            .range(startClosure.second)
            .fix(new PhpDeleteElementQuickFix(startClosure.first))
            .register();
        }

        if (endClosure != null) {
          holder.problem(pattern, message)
            .range(endClosure.second)
            .fix(new PhpDeleteElementQuickFix(endClosure.first))
            .register();
        }
      }
    };
  }

  /**
   * Accepts only a closure whose text is exactly .*, so variants such as .+ or .*? yield null.
   */
  private static @Nullable Pair<PsiElement, TextRange> getClosureWithTextRange(final RegExpAtom atom) {
    final RegExpClosure closure = ObjectUtils.tryCast(atom, RegExpClosure.class);
    if (closure != null && closure.getText().equals(".*")) {
      // The range is the atom's text range shifted right by two characters with its length kept.
      // If the atom in '/.*foo/' spans 0 to 2, this gives 2 to 4, the position of .* after the
      // opening quote and slash.
      return Pair.create(atom, new TextRange(atom.getTextRange().getStartOffset() + 2, atom.getTextRange().getEndOffset() + 2));
    }
    return null;
  }
}
