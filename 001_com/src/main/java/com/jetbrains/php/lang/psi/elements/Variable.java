package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;

/**
 * PSI of PHP: Variable.
 */
public interface Variable extends PhpNamedElement, PhpReference, PhpExpression {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Variable;

  boolean isDeclarationGlobal();

  boolean isDeclaration();

  boolean canReadName();

  PhpType getDocType();

  Collection<PhpDocTag> getDocTags();
}
