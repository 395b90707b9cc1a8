/*
 * Narrows the base inspection so that elements whose types are fully declared in code need no doc
 * comment. Functions are exempt when they need no return tag and every parameter has a declared
 * type. Properties are exempt when typed properties are supported and a type is declared. Class
 * constants and all other elements always need one.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public final class PhpMissingDocCommentInspection extends PhpMissingDocCommentBaseInspection {

  @Override
  protected boolean isDocCommentNeededFor(@NotNull PhpNamedElement element) {
    // Methods are Functions too, so they take this branch.
    if (element instanceof Function) {
      return !isFullyTypedFunction((Function)element);
    }
    if (element instanceof Field) {
      return isDocCommentNeedFor(((Field)element));
    }
    return true;
  }

  private static boolean isDocCommentNeedFor(@NotNull Field field) {
    // Class constants always need a doc comment.
    if (field.isConstant()) {
      return true;
    }

    // typed_property_implementation
    if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(field.getProject()) && field.getTypeDeclaration() != null) {
      return false;
    }

    return true;
  }

  private static boolean isFullyTypedFunction(final @NotNull Function function) {
    // A function with no parameters counts as fully typed whenever it needs no return tag.
    if (isReturnTagNeeded(function)) return false;

    for (final Parameter parameter : function.getParameters()) {
      if (parameter.getDeclaredType().isEmpty()) return false;
    }
    return true;
  }

  private static boolean isReturnTagNeeded(final @NotNull Function function) {
    if (isConstructor(function)) {
      return false;
    }
    // Constructors, functions with an empty type and functions whose global type is void need no
    // return tag.
    if (function.getType().isEmpty() || PhpType.VOID.equals(function.getGlobalType())) {
      return false;
    }
    // When the language level has no return type declarations, a return tag is always needed for a
    // function with a non-void type.
    if (!PhpLanguageFeature.RETURN_TYPES.isSupported(function.getProject())) {
      return true;
    }

    // return tag is needed if there is no declared return type
    return function.getTypeDeclaration() == null;
  }
}
