/*
 * Quick fix that removes the final modifier from a PHP class by deleting its keyword token. The
 * label names the class by its fully qualified name in presentable form.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMakeClassNonFinalQuickFix extends PsiUpdateModCommandAction<PhpClass> {

  public PhpMakeClassNonFinalQuickFix(PhpClass element) {
    super(element);
  }

  @Override
  protected void invoke(@NotNull final ActionContext context, @NotNull final PhpClass phpClass, @NotNull final ModPsiUpdater updater) {
    // findChildByType looks only at the class node's direct children, so the search finds the
    // class's own modifier and not one on a member.
    ASTNode finalNode = phpClass.getNode().findChildByType(PhpTokenTypes.kwFINAL);
    if (finalNode == null) {
      // Without a final keyword there is nothing to delete, so the fix does nothing and does not
      // fail.
      return;
    }
    finalNode.getPsi().delete();
  }

  @Nullable
  @Override
  protected Presentation getPresentation(@NotNull final ActionContext context, @NotNull final PhpClass phpClass) {
    // getFQN gives the internal qualified name, and toPresentableFQN turns it into the form shown
    // to the user.
    return Presentation.of(PhpBundle.message("intention.name.make.non.final", PhpLangUtil.toPresentableFQN(phpClass.getFQN())));
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("php.make.class.non.final.quick.fix.family.name");
  }
}
