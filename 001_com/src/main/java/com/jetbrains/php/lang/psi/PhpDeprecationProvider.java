package com.jetbrains.php.lang.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether an element marked deprecated since a version is deprecated for the project (for
 * example by the version of the extension that declares it). Registered as
 * com.jetbrains.php.deprecationProvider.
 */
public interface PhpDeprecationProvider {
  ExtensionPointName<PhpDeprecationProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.deprecationProvider");

  /** Whether this provider has a say about the element. */
  boolean isAvailable(@NotNull PhpNamedElement element);

  boolean isDeprecated(@NotNull PhpNamedElement element, @NotNull String version);

  /**
   * The context may be null; the answer then depends only on the element and the version.
   */
  boolean isNotAvailable(@Nullable PsiElement context, @NotNull PhpNamedElement element, @NotNull String version);

  /** The registered providers that have a say about the element. */
  static @NotNull List<PhpDeprecationProvider> getProvidersForElement(@NotNull PhpNamedElement element) {
    // A new list in registration order; it is empty when no provider claims the element.
    List<PhpDeprecationProvider> result = new ArrayList<>();
    // Every registered provider is asked isAvailable on each call.
    for (PhpDeprecationProvider provider : EP_NAME.getExtensionList()) {
      if (provider.isAvailable(element)) result.add(provider);
    }
    return result;
  }
}
