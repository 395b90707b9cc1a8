/*
 * Reports match conditions that repeat within one match expression. Conditions are grouped by
 * their text with whitespace leaves removed, and only groups of two or more are flagged. Each
 * flagged condition gets a delete fix. In on-the-fly mode it also gets a fix that navigates to the
 * next condition of the same group. The delete fix removes the whole arm when the condition is its
 * only one.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDuplicateMatchConditionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        // The map is rebuilt on every visit and is local to one match expression, so duplicates
        // are never matched across different expressions.
        for (List<PsiElement> conditions : getGroupedConditions(matchExpression).values()) {
          if (conditions.size() >= 2) {
            highlightDuplicates(conditions, holder, isOnTheFly);
          }
        }
      }
    };
  }

  private static void highlightDuplicates(@NotNull List<PsiElement> duplicateConditions,
                                          @NotNull ProblemsHolder holder,
                                          boolean isOnTheFly) {

    // Every member of a group is flagged, including the first, so each occurrence carries its own
    // delete fix.
    for (int i = 0; i < duplicateConditions.size(); i++) {
      PsiElement condition = duplicateConditions.get(i);
      ModCommandAction deleteElementFix =
        getDeleteElementFix(condition, PhpBundle.message("quickfix.remove.duplicate.condition"));
      ModCommandAction navigateToDuplicateFix = null;
      if (isOnTheFly) {
        // The index wraps around. With three duplicates, index 2 points to index 0, so navigation
        // cycles through the whole group.
        PsiElement nextCondition = duplicateConditions.get((i + 1) % duplicateConditions.size());
        navigateToDuplicateFix =
          new PhpNavigateToElementQuickFix(nextCondition, PhpBundle.message("quickfix.navigate.to.duplicate.condition"));
      }
      holder.problem(condition, PhpBundle.message("inspection.duplicate.match.condition.message"))
        .maybeFix(navigateToDuplicateFix)
        .fix(deleteElementFix)
        .register();
    }
  }

  /**
   * Package-private so other code can reuse it. The condition must lie inside a match arm, as the
   * assert requires.
   */
  static ModCommandAction getDeleteElementFix(@NotNull PsiElement condition, @NotNull @Nls String message) {
    PhpMatchArm matchArm = PhpPsiUtil.getParentOfClass(condition, PhpMatchArm.class);
    assert matchArm != null;
    // Deleting the only condition would leave an arm with no conditions, so the arm itself is
    // deleted instead, under its own message.
    if (matchArm.getConditions().size() == 1) {
      return new PhpDeleteElementQuickFix(matchArm, PhpBundle.message("quickfix.remove.match.arm"), PhpTokenTypes.opCOMMA);
    }
    return new PhpDeleteElementQuickFix(condition, message, PhpTokenTypes.opCOMMA);
  }

  @NotNull
  private static Map<String, List<PsiElement>> getGroupedConditions(@NotNull PhpMatchExpression matchExpression) {
    Map<String, List<PsiElement>> keyValueToKeyElement = new HashMap<>();
    for (PhpExpression condition : PhpMatchExpressionImpl.getAllConditions(matchExpression)) {
      String key = convertToString(condition);
      // Conditions that yield empty text are never grouped or reported.
      if (StringUtil.isEmpty(key)) continue;
      keyValueToKeyElement.computeIfAbsent(key, s -> new SmartList<>()).add(condition);
    }
    return keyValueToKeyElement;
  }

  /**
   * Joins the text of every leaf except whitespace. For example, `1 + 2` and `1+2` both give "1+2"
   * and land in the same group.
   */
  private static String convertToString(@NotNull PsiElement element) {
    return PsiTreeUtil.collectElementsOfType(element, LeafPsiElement.class).stream()
      .filter(e -> !(e instanceof PsiWhiteSpace))
      .map(PsiElement::getText)
      .collect(Collectors.joining());
  }

  /**
   * Match expressions require PHP 8.0, so the inspection does not run below that level.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
