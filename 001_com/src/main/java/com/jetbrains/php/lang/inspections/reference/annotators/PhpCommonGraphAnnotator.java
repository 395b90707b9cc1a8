/*
 * Records, while the inspection reference graph is built, how PHP class members are referenced.
 * Once a PHP ref element's references are built, it is marked traversed. Each reference to a class
 * member is then classified by its class qualifier, as PhpLangUtil judges it. A static qualifier
 * sets the static-reference flag, a self or parent qualifier records an inheritance-only use, and
 * anything else records a use from outside. All of this goes into the usage state kept by
 * PhpRefClassMemberImpl.
 */
package com.jetbrains.php.lang.inspections.reference.annotators;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefGraphAnnotator;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMemberImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCommonGraphAnnotator extends RefGraphAnnotator {

  @Override
  public void onReferencesBuild(@Nullable RefElement refElement) {
    if (refElement instanceof PhpRefElementImpl) {
      ((PhpRefElementImpl)refElement).setTraversed();
    }
  }

  @Override
  public void onMarkReferenced(RefElement refWhat, RefElement refFrom, boolean referencedFromClassInitializer, boolean forReading,
                               boolean forWriting, PsiElement referenceElement) {
    if (refWhat instanceof PhpRefClassMemberImpl) {
      markUsage((PhpRefClassMemberImpl)refWhat, referenceElement);
    }
  }

  static void markUsage(@NotNull PhpRefClassMemberImpl refWhat, @NotNull PsiElement referenceElement) {
    if (referenceElement instanceof MemberReference) {
      final PhpExpression classReference = ((MemberReference)referenceElement).getClassReference();
      if (classReference instanceof ClassReference) {
        markUsageWithClassReference(refWhat, (ClassReference)classReference);
        return;
      }
    }
    // Reached for any reference that is not a member access qualified by a ClassReference. Passing
    // false makes the member count permanently as used outside self/parent.
    refWhat.setWasUsedBySelfOrParent(false);
  }

  static void markUsageWithClassReference(@NotNull PhpRefClassMemberImpl refWhat, @NotNull ClassReference classReference) {
    // A class reference that matches none of these checks leaves the member's usage state
    // unchanged.
    if (PhpLangUtil.isStaticReference(classReference)) {
      refWhat.setWasUsedByStaticReference(true);
    }
    else if (PhpLangUtil.isParentReference(classReference) || PhpLangUtil.isSelfReference(classReference)) {
      refWhat.setWasUsedBySelfOrParent(true);
    }
  }

}
