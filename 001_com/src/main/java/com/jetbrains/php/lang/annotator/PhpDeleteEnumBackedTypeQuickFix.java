/*
 * Edits the enum's own PSI. It finds the backing type declaration and removes it together with the
 * colon before it, so "enum E: int" becomes "enum E".
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a backed enum a pure one: removes ": int" / ": string" after the enum's name.
 */
public class PhpDeleteEnumBackedTypeQuickFix extends PsiUpdateModCommandAction<PhpClass> {
  public PhpDeleteEnumBackedTypeQuickFix(@NotNull PhpClass enumClass) {
    super(enumClass);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quick.fix.delete", "backed type");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpClass enumClass, @NotNull ModPsiUpdater updater) {
    // Only PhpClassImpl exposes the type declaration, so for any other PhpClass implementation the
    // fix has nothing to remove.
    PsiElement declaration = enumClass instanceof PhpClassImpl phpClass ? phpClass.getTypeDeclaration() : null;
    if (declaration == null) return;
    // Deleting the range from the colon to the type also takes any white space between them. When
    // no colon precedes the type, only the type itself is deleted.
    PsiElement colon = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(declaration, true);
    if (PhpPsiUtil.isOfType(colon, PhpTokenTypes.opCOLON)) {
      enumClass.deleteChildRange(colon, declaration);
    }
    else {
      declaration.delete();
    }
  }
}
