/*
 * Declares a PHP function or method parameter: flags for promotion, optionality, variadic and
 * by-reference passing, several type views, a default value and its PhpDoc tags.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.util.ArrayFactory;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: Parameter.
 */
public interface Parameter extends PhpNamedElement, PhpAttributesOwner, PhpTypeDeclarationOwner<PhpTypeDeclaration> {
  Parameter[] EMPTY_ARRAY = new Parameter[0];
  /**
   * A count of 0 yields the shared EMPTY_ARRAY; any other count allocates a new array.
   */
  ArrayFactory<Parameter> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new Parameter[count];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof Parameter;

  boolean isPromotedField();

  /**
   * Takes the argument elements of a call, unlike the overload without arguments below.
   */
  boolean isOptional(List<? extends PsiElement> arguments);

  boolean isOptional();

  boolean isVariadic();

  boolean isPassByRef();

  /**
   * There are four type views (declared, doc, inferred and local), and none of them is null.
   */
  @NotNull PhpType getDeclaredType();

  @NotNull PhpType getDocType();

  @NotNull PhpType getInferredType();

  @NotNull PhpType getLocalType();

  @Nullable PsiElement getDefaultValue();

  @Nullable String getDefaultValuePresentation();

  @Nullable PhpDocParamTag getDocTag();

  Collection<PhpDocTag> getDocTags();

}
