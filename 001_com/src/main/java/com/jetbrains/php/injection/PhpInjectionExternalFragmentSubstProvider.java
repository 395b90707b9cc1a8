package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the text that stands, in an injected language's document, for a part of a PHP string that is not
 * literal text (an interpolated variable, a concatenated expression). Null: this provider has none for it.
 */
public interface PhpInjectionExternalFragmentSubstProvider {
  /**
   * Implementations are found through this extension point name, so it must match the name the
   * providers are declared under in the plugin descriptor.
   */
  ExtensionPointName<PhpInjectionExternalFragmentSubstProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.injectionExternalFragmentSubstProvider");

  @Nullable String getExtFragmentSubst(@NotNull ASTNode node, @NotNull PsiElement context, @Nullable Language language);
}
