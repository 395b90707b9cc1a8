/*
 * Quick fix that removes the first and last characters of a type declaration's text and replaces
 * the declaration with one built from what remains. The trimmed text is computed once in the
 * constructor for the label. invoke recomputes it from the current element through the public
 * static helper, which other code can also call directly.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnwrapClassReferenceGroupQuickFix extends PsiUpdateModCommandAction<PhpTypeDeclaration> {
  private final String myUnwrappedText;

  protected PhpUnwrapClassReferenceGroupQuickFix(@NotNull PhpTypeDeclaration typeDeclaration) {
    super(typeDeclaration);
    myUnwrappedText = getUnwrappedText(typeDeclaration);
  }

  // Text without its first and last characters
  protected static @NotNull String getUnwrappedText(PsiElement intersectionGroup) {
    String text = intersectionGroup.getText();
    // Text shorter than two characters makes substring throw StringIndexOutOfBoundsException. A
    // two-character text yields "", and "(A&B)" yields "A&B".
    return text.substring(1, text.length() - 1);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpTypeDeclaration element, @NotNull ModPsiUpdater updater) {
    unwrapTypeDeclarationWithSingleGroup(element);
  }

  public static void unwrapTypeDeclarationWithSingleGroup(@NotNull PsiElement typeDeclaration) {
    // The parameter is typed only as PsiElement, so anything that is not a PhpTypeDeclarationImpl
    // throws ClassCastException at this cast.
    typeDeclaration.replace(((PhpTypeDeclarationImpl)typeDeclaration).createWithText(getUnwrappedText(typeDeclaration)));
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpTypeDeclaration element) {
    return Presentation.of(PhpBundle.message("intention.family.name.replace.with", myUnwrappedText));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.unwrap.intersection.type");
  }
}
