/*
 * Swaps the two arguments of a call when the caret is inside an argument list that has exactly two
 * entries. The menu label shows up to 20 characters of each argument. The public
 * `swapFirstTwoArguments` helper does the swap and can also be called directly. With fewer than
 * two arguments it does nothing, and with more than two it swaps only the first two.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSwapCallArgumentsIntention extends PsiUpdateModCommandAction<PsiElement> {

  public PhpSwapCallArgumentsIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    return getFamilyNameText();
  }

  private static @Nullable ParameterList getParameterList(@NotNull PsiElement element) {
    // Non-strict, so the element itself may be the list; the search returns null if a `Parameter`
    // ancestor is met before a `ParameterList`.
    return PsiTreeUtil.getParentOfType(element, ParameterList.class, false, Parameter.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }
    ParameterList parameterList = getParameterList(element);
    if (parameterList == null) {
      return null;
    }
    PsiElement[] parameters = parameterList.getParameters();
    if (parameters.length != 2) {
      return null;
    }
    final String message = PhpBundle.message("intention.swap.call.arguments.text1",
                                             StringUtil.first(parameters[0].getText(), 20, true),
                                             StringUtil.first(parameters[1].getText(), 20, true));
    return Presentation.of(message);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    final ParameterList parameterList = getParameterList(element);
    // `getPresentation` offers the action only when this lookup succeeds.
    assert parameterList != null;
    swapFirstTwoArguments(parameterList);
  }

  public static void swapFirstTwoArguments(@NotNull ParameterList parameterList) {
    PsiElement[] parameters = parameterList.getParameters();

    if (parameters.length < 2) {
      return;
    }
    // The copy keeps the first argument's text after the first replace overwrites that slot. For
    // `f($a, $b)`, the temp holds `$a`, slot 0 becomes `$b` and slot 1 becomes `$a`.
    PsiElement temp = parameters[0].copy();
    parameters[0].replace(parameters[1]);
    parameters[1].replace(temp);
  }

  @IntentionFamilyName
  private static String getFamilyNameText() {
    return PhpBundle.message("intention.swap.call.arguments.family.name");
  }
}
