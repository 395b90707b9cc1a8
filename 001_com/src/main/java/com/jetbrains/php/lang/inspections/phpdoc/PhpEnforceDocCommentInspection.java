/*
 * Requires a doc comment for every named element the base inspection checks, with one exception: a
 * constructor that takes no parameters. Any non-function element, and any function with at least
 * one parameter, always needs a comment.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;

public final class PhpEnforceDocCommentInspection extends PhpMissingDocCommentBaseInspection {
  @Override
  protected boolean isDocCommentNeededFor(@NotNull PhpNamedElement element) {
    Function function = ObjectUtils.tryCast(element, Function.class);
    if (function == null) {
      return true;
    }
    final Parameter[] parameters = function.getParameters();
    if (parameters.length > 0) {
      return true;
    }
    if (isConstructor(function)) {
      return false;
    }
    return true;
  }
}
