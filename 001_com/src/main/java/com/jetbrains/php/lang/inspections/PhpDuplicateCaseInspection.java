/*
 * Flags case labels in a PHP switch that repeat an earlier label of the same switch. Each
 * condition is reduced to a comparison string by convertToString and collected in a set. The first
 * occurrence is kept and every later repeat is reported.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpDuplicateCaseInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpSwitch(final PhpSwitch switchStatement) {
        Set<String> conditions = new HashSet<>();
        for (PhpCase phpCase : switchStatement.getAllCases()) {
          PhpPsiElement condition = phpCase.getCondition();
          // Conditions that are missing or empty, such as the condition of a default branch, are
          // not compared.
          if (condition != null && condition.getTextLength() > 0) {
            String key = convertToString(condition);
            // Set.add returns false for a string already seen, so only the second and later
            // occurrences are flagged.
            if (!conditions.add(key)) {
              holder.registerProblem(condition, isOnTheFly ? PhpBundle.message("inspection.message.duplicate.case.expression.ref") :
                                                PhpBundle.message("inspection.message.duplicate.case.expression"));
            }
          }
        }
      }
    };
  }

  // Numeric string literals are compared by their trimmed text, other strings keep their quotes
  private static String convertToString(@NotNull PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      String unquotedString = PhpCodeInsightUtil.toString(element);
      if (unquotedString != null) {
        try {
          // Because numeric text is returned as-is, the case '1' and the case 1 both become "1"
          // and count as duplicates, while "1.0" and "1" stay distinct.
          Double.parseDouble(unquotedString);
          return unquotedString.trim();
        }
        catch (NumberFormatException e) {
          // The added quotes keep a string such as 'abc' from matching a constant abc, while 'abc'
          // and "abc" still match each other.
          return "'" + unquotedString + "'";
        }
      }
    }
    // Other expressions are compared by joining the text of their significant children, with
    // comments passed as insignificant to the filter.
    return Arrays.stream(PsiEquivalenceUtil.getFilteredChildren(element, null, false))
                 .map(PsiElement::getText).collect(Collectors.joining());
  }
}
