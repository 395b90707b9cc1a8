/*
 * Quick fix that makes the return type of the function around the given element nullable. It edits
 * the type declaration in place, either with a leading "?" or by adding a null type reference.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMakeReturnTypeNullableFix extends PsiUpdateModCommandAction<PsiElement> {
  public PhpMakeReturnTypeNullableFix(@NotNull PsiElement element) {
    super(element);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    Function function = PhpPsiUtil.getParentOfClass(element, true, Function.class);
    if (function == null) {
      return;
    }
    // Only a PhpTypeDeclarationImpl exposes the editing methods used below, so any other kind of
    // declaration, or none at all, leaves the code unchanged.
    PhpTypeDeclarationImpl returnTypeElement = ObjectUtils.tryCast(function.getTypeDeclaration(), PhpTypeDeclarationImpl.class);
    if (returnTypeElement == null) {
      return;
    }
    Collection<ClassReference> classReferences = returnTypeElement.getClassReferences();
    // With exactly one class reference, a "?" is inserted before it, so Foo becomes ?Foo. With
    // zero or several references, a null type reference is added instead.
    if (classReferences.size() == 1) {
      returnTypeElement.addBefore(PhpPsiElementFactory.createQuest(context.project()), ContainerUtil.getFirstItem(classReferences));
    }
    else {
      returnTypeElement.addTypeReference("null");
    }
    // Called after either branch, so it follows both kinds of edit.
    returnTypeElement.update();
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.annotator.return.type.make.nullable.fix");
  }
}
