/*
 * Modcommand action bound to one method; it removes final by replacing the method's modifier
 * through PhpChangeMethodModifiersQuickFix. The title shows the method's short, presentable name.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMakeMethodNonFinalQuickFix extends PsiUpdateModCommandAction<Method> {
  public PhpMakeMethodNonFinalQuickFix(Method method) {
    super(method);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull Method method) {
    // The short name is cut from the method's FQN and then made presentable for the message.
    return Presentation.of(PhpBundle.message("intention.name.make.non.final",
                                             PhpLangUtil.toPresentableFQN(PhpLangUtil.toShortName(method.getFQN()))));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Method method, @NotNull ModPsiUpdater updater) {
    // Copies the current modifier with abstractness set to IMPLEMENTED; that value replaces final,
    // and the modifier is then written back by the shared helper.
    PhpChangeMethodModifiersQuickFix.changeMethodModifier(method, method.getModifier().copy(PhpModifier.Abstractness.IMPLEMENTED));
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.make.method.non.final.quick.fix.family.name");
  }
}
