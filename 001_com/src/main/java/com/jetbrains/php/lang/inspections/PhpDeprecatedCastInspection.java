/*
 * Flags PHP cast operators that the project's configured language level has deprecated: `(unset)`
 * from 7.2 on, and the `(real)` spelling of the float cast from 7.4 on. The visitor looks at each
 * unary expression's operation token. A shared helper compares the project level with the cast's
 * deprecation level before it registers a deprecation-styled problem. Only the `(real)` case gets
 * a quick fix, which rebuilds the whole cast expression as a `(float)` cast of the same operand.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.annotator.PhpDumbAwareAnnotatorVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Since PHP 7.4:
 * <ul>
 *     <li>(real)</li>
 * </ul>
 * Since PHP 7.2:
 * <ul>
 *   <li>(unset)</li>
 * </ul>
 */
public final class PhpDeprecatedCastInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        // The operation token is tested for the unset-cast type first; only if that fails is it
        // checked for a float cast spelled `real`.
        PsiElement operation = expr.getOperation();
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opUNSET_CAST)) {
          checkCastExpressionDeprecation(holder, operation, PhpLanguageLevel.PHP720);
        }
        else if (isRealCast(operation)) {
          // The unset branch passes no fixes, so its varargs array is empty; here the shared
          // stateless fix instance is attached.
          checkCastExpressionDeprecation(holder, operation, PhpLanguageLevel.PHP740, PhpReplaceWithFloatCastQuickFix.INSTANCE);
        }
      }
    };
  }

  /**
   * The problem is registered on the operation token, not the whole expression. The message
   * receives the cast text exactly as written, e.g. `(REAL)`, plus the level's presentable name.
   */
  private static void checkCastExpressionDeprecation(@NotNull ProblemsHolder holder,
                                                     @NotNull PsiElement operation,
                                                     @NotNull PhpLanguageLevel levelStartingFromCastIsDeprecated,
                                                     @NotNull LocalQuickFix @NotNull ... fixes) {
    PhpLanguageLevel currentLanguageLevel = PhpProjectConfigurationFacade.getInstance(operation.getProject()).getLanguageLevel();
    // Example: in a project set to 7.3, `(unset)` (deprecated at 7.2) is reported, but `(real)`
    // (deprecated at 7.4) is not.
    if (currentLanguageLevel.isAtLeast(levelStartingFromCastIsDeprecated)) {
      holder.registerProblem(operation, PhpBundle.message("inspection.deprecated.cast", operation.getText(),
                                                          levelStartingFromCastIsDeprecated.getPresentableName()),
                             ProblemHighlightType.LIKE_DEPRECATED, fixes);
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // 7.2 is the earlier of the two deprecation levels the visitor checks.
    return PhpLanguageLevel.PHP720;
  }

  @Contract("null -> false")
  private static boolean isRealCast(PsiElement operation) {
    // `(real)` and `(float)` share the float-cast token type, so only the keyword text inside the
    // token can tell them apart.
    if (!PhpPsiUtil.isOfType(operation, PhpTokenTypes.opFLOAT_CAST)) return false;

    final TextRange range = PhpDumbAwareAnnotatorVisitor.getCastKeywordRange(operation);
    // Without a keyword range the token is not treated as `(real)`. The comparison ignores case,
    // so `(Real)` matches.
    if (range == null) return false;
    return range.substring(operation.getText()).equalsIgnoreCase("real");
  }

  private static class PhpReplaceWithFloatCastQuickFix extends PsiUpdateModCommandQuickFix {

    static final @NotNull LocalQuickFix INSTANCE = new PhpReplaceWithFloatCastQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.with.float.cast.quick.fix.family.name");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the operation token where the problem was registered. The search climbs to
      // the nearest unary expression that is itself a `(real)` cast and stops at a statement
      // boundary, so an unrelated enclosing unary is never rewritten.
      final UnaryExpression realCast =
        (UnaryExpression)PhpPsiUtil.getParentByCondition(element, e -> e instanceof UnaryExpression &&
                                                                       isRealCast(((UnaryExpression)e).getOperation()), Statement.INSTANCEOF);
      if (realCast == null) return;

      PhpPsiElement value = realCast.getValue();
      // A cast with no operand is left untouched.
      if (value == null) return;
      // The cast is rebuilt from the operand text, e.g. `(real)$x` becomes `(float)$x`; the
      // spacing and case of the old keyword are dropped.
      realCast.replace(PhpPsiElementFactory.createPhpPsiFromText(project, UnaryExpression.class,
                                                                 "(float)" + value.getText()));
    }
  }
}
