package com.jetbrains.php.lang.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import org.jetbrains.annotations.NotNull;

/**
 * Tells that a call never returns (it exits or always throws), so the control flow ends after it.
 * Registered as com.jetbrains.php.noReturnProvider.
 */
public interface PhpNoReturnProvider {
  ExtensionPointName<PhpNoReturnProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.noReturnProvider");

  boolean isCustomNoReturn(@NotNull FunctionReference functionCall);

  /** Whether any registered provider says the call never returns. */
  static boolean customNoReturn(@NotNull FunctionReference functionCall) {
    // Stops at the first provider that answers true; with none registered, every call counts as
    // returning.
    for (PhpNoReturnProvider provider : EP_NAME.getExtensionList()) {
      if (provider.isCustomNoReturn(functionCall)) return true;
    }
    return false;
  }
}
