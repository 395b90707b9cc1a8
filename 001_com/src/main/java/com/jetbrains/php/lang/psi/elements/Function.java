package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: Function.
 */
public interface Function extends PhpNamedElement, ParameterListOwner, PhpScopeHolder, PhpAttributesOwner, PhpTypeDeclarationOwner<PhpReturnType> {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Function;

  PsiElement getReturnByReferenceTokenFromAST();

  PhpType getLocalType(boolean interactive);

  PhpType getDeclaredType();

  PhpType getDocType();

  Collection<PhpDocTag> getDocTags();

  PhpType getInferredType();

  PhpReturnType getReturnType();

  boolean updateType(@NotNull PhpType type);

  boolean isReturningByReference();
  boolean isClosure();

  boolean hasRefParams();

  @NotNull Collection<String> getDocExceptions();

}
