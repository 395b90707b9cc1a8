/*
 * Offers, on a switch case whose body has no statements and whose next non-whitespace sibling is a
 * case that explicitly breaks, to replace that empty body with a copy of the next case's body.
 * getPresentation decides availability through hasEmptyBody and phpCaseWithExplicitBreak, and both
 * find a case body as its first GroupStatement child via getBody. The explicit-break test is
 * delegated to PhpDuplicateSwitchCaseBodyInspection. invoke repeats the sibling lookup and does
 * the replacement.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDuplicateSwitchCaseBodyInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpCase;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Intention for a switch case with empty body that falls through to the next case.
 * It offers to copy the body of the next case.
 * It is suggested for cases where the body is empty and the next case explicitly breaks.
 */
public final class PhpCopySwitchBranchIntention extends PsiUpdateModCommandAction<PhpCase> {
  
  @Nls public static final String NAME = PhpBundle.message("copy.switch.branch");

  public PhpCopySwitchBranchIntention() {
    super(PhpCase.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpCase phpCase) {
    // Both conditions must hold, otherwise null hides the action; e.g. an empty `case 1:` followed
    // by `case 2: foo(); break;` qualifies.
    if (hasEmptyBody(phpCase) && phpCaseWithExplicitBreak(PhpPsiUtil.getNextSiblingIgnoreWhitespace(phpCase, true))) {
      return Presentation.of(NAME);
    }
    return null;
  }

  private static boolean phpCaseWithExplicitBreak(PsiElement phpCase) {
    // The instanceof test turns down a missing sibling or any element that is not a case before
    // its body is checked.
    return phpCase instanceof PhpCase && PhpDuplicateSwitchCaseBodyInspection.explicitlyBreaks(getBody(phpCase));
  }

  private static boolean hasEmptyBody(@Nullable PhpCase phpCase) {
    var gs = getBody(phpCase);
    // A case with no GroupStatement child counts as not empty, so the action is not offered for
    // it.
    return gs != null && gs.statements().isEmpty();
  }

  private static GroupStatement getBody(@Nullable PsiElement phpCase) {
    return PhpPsiUtil.getChildByCondition(phpCase, GroupStatement.INSTANCEOF);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpCase phpCase, @NotNull ModPsiUpdater updater) {
    var nextCaseWithNonEmptyBody = PhpPsiUtil.getNextSiblingIgnoreWhitespace(phpCase, true);
    if (nextCaseWithNonEmptyBody == null) return;
    var body = getBody(nextCaseWithNonEmptyBody);
    if (body == null) return;
    // A copy is inserted so the next case keeps its own body. This relies on getPresentation
    // having found a body for phpCase.
    getBody(phpCase).replace(body.copy());
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @Override
  public @NotNull String getFamilyName() {
    return NAME;
  }
}
