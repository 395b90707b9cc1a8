package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a PhpDoc tag a value to keep in its stub (e.g. the version of "@since"), so that it is read
 * without the tree. The first provider with a value wins. Registered as
 * com.jetbrains.php.customDocTagValuesStubProvider.
 */
public interface PhpCustomDocTagValuesStubProvider {
  /**
   * Stubs are built per file, so a value should depend only on the tag's own text, not on other
   * files.
   */
  ExtensionPointName<PhpCustomDocTagValuesStubProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.customDocTagValuesStubProvider");

  /** The value to keep for this tag, or null when this provider has none for it. */
  @Nullable String getCustomValueToSaveIntoStubs(@NotNull PhpDocTag tagElement);
}
