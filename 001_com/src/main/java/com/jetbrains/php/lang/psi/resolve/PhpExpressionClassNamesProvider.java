/*
 * Lets plugins supply class names for a PSI expression. fetchClassNames asks every provider
 * registered under EP_NAME and merges their answers into one set, so a name returned by several
 * providers appears once and null entries can pass through.
 */
package com.jetbrains.php.lang.psi.resolve;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PHP extension point that provides class names for PsiElement expressions.
 */
@ApiStatus.Internal
public interface PhpExpressionClassNamesProvider {
  ExtensionPointName<PhpExpressionClassNamesProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.expressionClassNamesProvider");

  Collection<@Nullable String> getClassNames(@NotNull PsiElement element);

  static Collection<@Nullable String> fetchClassNames(@NotNull PsiElement element) {
    return EP_NAME.getExtensionList().stream()
      .flatMap(e -> e.getClassNames(element).stream())
      .collect(Collectors.toSet());
  }
}
