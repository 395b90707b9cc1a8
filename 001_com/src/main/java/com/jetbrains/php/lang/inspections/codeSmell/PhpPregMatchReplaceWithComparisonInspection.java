/*
 * Suggests replacing a two-argument preg_match with a direct string comparison when its pattern is
 * just a line start, plain characters and a line end, and the call's result is used only as a
 * boolean. After checking the call shape, the pattern literal and the subject, the visitor builds
 * text such as $s === 'abc'. That text goes to the shared PhpReplaceWithComparison fix. Regex
 * parsing and the boolean-use test come from helpers on
 * PhpPregMatchWithoutEffectiveRegexpInspection.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;

import org.intellij.lang.regexp.psi.RegExpAtom;
import org.intellij.lang.regexp.psi.RegExpBranch;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPregMatchReplaceWithComparisonInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "preg_match")) return;

        final PsiElement[] parameters = reference.getParameters();
        final ParameterList parameterList = reference.getParameterList();
        // A third argument would receive the matches array, so only calls passing exactly the
        // pattern and the subject are considered.
        if (parameterList == null || parameters.length != 2) return;

        final StringLiteralExpression pattern = ObjectUtils
          .tryCast(parameterList.getParameter("pattern", 0), StringLiteralExpression.class);
        // A literal containing a Variable, as in an interpolated "/^{$name}$/", has contents known
        // only at runtime and is skipped.
        if (pattern == null || PsiTreeUtil.findChildOfType(pattern, Variable.class) != null) {
          return;
        }

        final PhpTypedElement subject = ObjectUtils.tryCast(parameterList.getParameter("subject", 1), PhpTypedElement.class);
        if (subject == null) return;

        final RegExpBranch branch = PhpPregMatchWithoutEffectiveRegexpInspection.getBranch(pattern);
        // Only boolean use is rewritten, because preg_match returns 1, 0 or false while the
        // comparison returns a bool, so other uses would see a different value.
        if (branch == null || !PhpPregMatchWithoutEffectiveRegexpInspection.resultIsUsedAsBoolean(reference)) {
          return;
        }

        final List<RegExpAtom> atoms = Arrays.asList(branch.getAtoms());
        final String patternWithOutStartAndEndBoundaries = getPatternWithOutStartAndEndBoundaries(atoms, pattern);

        // The operator follows the file: === when PhpCodeInsightUtil.isStrictTypes reports strict
        // types, == otherwise. Nothing is reported if the subject is not in a PhpFile or the
        // pattern did not reduce to plain text.
        final PhpFile file = ObjectUtils.tryCast(subject.getContainingFile(), PhpFile.class);
        if (file != null && patternWithOutStartAndEndBoundaries != null) {
          holder.problem(reference, PhpBundle.message("inspection.php.preg.match.can.be.replaced.with.comparison"))
            .fix(new PhpInArrayCanBeReplacedWithComparisonInspection.PhpReplaceWithComparison(reference, String.format("%s %s %s",
                                                                                                                       subject.getText(),
                                                                                                                       PhpCodeInsightUtil.isStrictTypes(file) ? "===" : "==",
                                                                                                                       patternWithOutStartAndEndBoundaries)))
            .register();
        }
      }

      // Returns the quoted literal to compare against, or null unless the atoms are a line start,
      // at least one middle atom and a line end, with every middle atom passing isSimpleCharacter.
      private static @Nullable String getPatternWithOutStartAndEndBoundaries(List<RegExpAtom> atoms, StringLiteralExpression parameter) {
        if (atoms.size() > 2 &&
            PhpPregMatchWithoutEffectiveRegexpInspection.isLineStart(atoms.get(0)) &&
            PhpPregMatchWithoutEffectiveRegexpInspection.isLineEnd(atoms.get(atoms.size() - 1)) &&
            atoms.stream().limit(atoms.size() - 1).skip(1).allMatch(PhpPregMatchWithoutEffectiveRegexpInspection::isSimpleCharacter)) {
          // The original quote style is reused so escape sequences copied from the contents keep
          // their meaning.
          final String quote = parameter.isSingleQuote() ? "'" : "\"";
          // Two characters are dropped from each end of the contents: /^abc$/ has length 7,
          // substring(2, 5) gives abc, which is requoted as 'abc'.
          return quote + parameter.getContents().substring(2, parameter.getContents().length() - 2) + quote;
        }
        return null;
      }
    };
  }
}
