/*
 * Flags long-syntax array(...) literals when the project's language level supports short array
 * syntax, and offers a quick fix built from the short-syntax conversion intention. Only a
 * long-syntax literal that has no long-syntax array ancestor within its statement is reported, so
 * nested literals do not produce separate warnings.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.intentions.array.PhpConvertToShortArraySyntaxIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpTraditionalSyntaxArrayLiteralInspection extends PhpInspection {

  public static LocalQuickFix[] createFixes() {
    // A new fix array is built on each call, so each reported problem gets its own fix instance.
    return new LocalQuickFix[]{LocalQuickFix.from(new PhpConvertToShortArraySyntaxIntention())};
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        if (!expression.isShortSyntax() && isTopMost(expression)) {
          // The language level comes from the project configuration, so every file in the project
          // is judged by the same level.
          final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
          if (preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX)) {
            final PsiElement arrayKw = expression.getFirstChild();
            // The problem sits on the array keyword token; if the first child is not that token,
            // nothing is reported.
            if (PhpPsiUtil.isOfType(arrayKw, PhpTokenTypes.kwARRAY)) {
              holder.registerProblem(arrayKw, getProblemDescription(), createFixes());
            }
          }
        }
      }
    };
  }

  private static boolean isTopMost(ArrayCreationExpression expression) {
    // Walks up the parents looking for a long-syntax array and stops at the nearest enclosing
    // Statement. In array(1, array(2)) only the outer literal is reported, while in [array(1)] the
    // inner literal is reported because its short-syntax parent does not match.
    final PsiElement p = PhpPsiUtil.getParentByCondition(expression,
                                                         e -> e instanceof ArrayCreationExpression && !((ArrayCreationExpression)e).isShortSyntax(),
                                                         Statement.INSTANCEOF);
    return p == null;
  }

  @InspectionMessage
  private static String getProblemDescription() {
    return PhpBundle.message("inspection.traditional.syntax.array.literal.detected");
  }
}
