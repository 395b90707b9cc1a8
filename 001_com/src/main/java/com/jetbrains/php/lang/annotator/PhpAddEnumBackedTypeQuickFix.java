package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a pure enum a backed one of the type its case values have: "enum A" becomes "enum A: int" (or ": string").
 */
public class PhpAddEnumBackedTypeQuickFix extends PsiUpdateModCommandAction<PhpClass> {
  private final String myTypeName;

  public PhpAddEnumBackedTypeQuickFix(@NotNull PhpClass enumClass, @NotNull PhpType caseType) {
    super(enumClass);
    myTypeName = PhpType.intersects(caseType, PhpType.INT) ? "int" : "string";
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "enum: " + myTypeName);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpClass enumClass, @NotNull ModPsiUpdater updater) {
    PsiElement name = enumClass.getNameIdentifier();
    PhpClass sample = PhpPsiElementFactory.createPhpPsiFromText(context.project(), PhpClass.class, "enum A: " + myTypeName + " {}");
    PsiElement declaration = sample instanceof PhpClassImpl phpClass ? phpClass.getTypeDeclaration() : null;
    PsiElement colon = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(declaration, true);
    // the sample's ": int" (colon, white space and type) goes right after the enum's name
    if (name != null && declaration != null && PhpPsiUtil.isOfType(colon, PhpTokenTypes.opCOLON)) {
      enumClass.addRangeAfter(colon, declaration, name);
    }
  }
}
