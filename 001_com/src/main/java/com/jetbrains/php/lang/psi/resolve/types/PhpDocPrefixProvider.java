package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

/**
 * A prefix of PhpDoc tags that a tool reads like the plain tags ("@psalm-return" as "@return").
 * Registered as com.jetbrains.php.docPrefixProvider.
 */
public interface PhpDocPrefixProvider {
  /**
   * Each extension registered under this name supplies one prefix.
   */
  ExtensionPointName<PhpDocPrefixProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.docPrefixProvider");

  /** The prefix with its "@", e.g. "@psalm-". */
  @NotNull String getPrefix();
}
