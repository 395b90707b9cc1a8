/*
 * Quick fix that changes a parameter's declared type to match its default value, built on the
 * shared default-value type fix. Its text offers to make the parameter nullable when the new type
 * is nullable and the old one is not, and otherwise names the new type. The declaration to edit is
 * the Parameter enclosing the start element.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.Presentation;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeParameterTypeToMatchDefaultValueFix extends PhpChangeTypeToMatchDefaultValueFix {
  public PhpChangeParameterTypeToMatchDefaultValueFix(@NotNull PsiElement element,
                                                      @NotNull PhpType oldType,
                                                      @NotNull PhpType type) {
    super(element, oldType, type);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // Example: old type int and new type ?int gives the nullable message; old int and new string
    // gives the change message showing string.
    return Presentation.of(myType.isNullable() && !myOldType.isNullable() ?
                           PhpBundle.message("php.annotator.typed.parameter.type.mismatch.fix.nullable") :
                           PhpBundle.message("php.annotator.typed.parameter.type.mismatch.fix.change", myType));
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
    return PhpBundle.message("php.annotator.typed.parameter.type.mismatch.fix.family");
  }

  @Override
  protected @Nullable PhpTypeDeclarationOwner<PhpTypeDeclaration> getTypeDeclarationOwner(@NotNull PsiElement startElement) {
    // Walks up from the start element to the enclosing Parameter and casts it raw to the owner
    // type the base fix works with.
    return (PhpTypeDeclarationOwner)PhpPsiUtil.getParentOfClass(startElement, Parameter.class);
  }
}
