/*
 * Quick fix that changes the declared type of a property or class constant to match its default
 * value, built on the shared default-value type fix. The constructor records whether the field is
 * a constant, and 1 or 0 is passed to each bundle message so the wording can tell the two apart.
 * The declaration to edit is the Field enclosing the start element.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.Presentation;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeFieldTypeToMatchDefaultValueFix extends PhpChangeTypeToMatchDefaultValueFix {
  private final boolean myIsConstant;

  public PhpChangeFieldTypeToMatchDefaultValueFix(@NotNull Field field,
                                                  @NotNull PsiElement element,
                                                  @NotNull PhpType oldType,
                                                  @NotNull PhpType type) {
    super(element, oldType, type);
    // Only this flag is kept from the field; the field element itself is not stored.
    myIsConstant = field.isConstant();
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    int index = myIsConstant ? 1 : 0;
    // Example: old type int and new type ?int picks the nullable message; old int and new string
    // picks the change message, which shows the new type.
    return Presentation.of(myType.isNullable() && !myOldType.isNullable() ?
                           PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.nullable", index) :
                           PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.change", index, myType));
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
    return PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.family", myIsConstant ? 1 : 0);
  }

  @Override
  protected @Nullable PhpTypeDeclarationOwner<PhpTypeDeclaration> getTypeDeclarationOwner(@NotNull PsiElement startElement) {
    // Raw cast of the enclosing Field to the owner type the base fix works with.
    return (PhpTypeDeclarationOwner)PhpPsiUtil.getParentOfClass(startElement, Field.class);
  }
}
