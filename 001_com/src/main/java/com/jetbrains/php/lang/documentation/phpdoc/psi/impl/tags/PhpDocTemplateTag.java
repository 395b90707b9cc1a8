/*
 * Declares the contract for PhpDoc template tags: a template parameter, a super type, and
 * covariance and contravariance flags, any of the first two possibly null. INSTANCEOF is a
 * ready-made condition for filtering elements to this interface.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

import org.jetbrains.annotations.Nullable;

public interface PhpDocTemplateTag extends PhpDocTag {

  Condition<PsiElement> INSTANCEOF = e -> e instanceof PhpDocTemplateTag;

  boolean isCovariant();

  boolean isContravariant();

  @Nullable PhpDocTemplateParameter getTemplateParameter();

  @Nullable PhpDocType getSuperType();
}
