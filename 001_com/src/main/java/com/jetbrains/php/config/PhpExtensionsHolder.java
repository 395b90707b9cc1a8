/*
 * Declares a lookup of extension names for one extension category, returned as a non-null,
 * unmodifiable collection.
 */
package com.jetbrains.php.config;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public interface PhpExtensionsHolder {
  @Unmodifiable
  @NotNull
  Collection<String> getAllExtensionsNames(@NotNull PhpExtensionsManager.ExtensionCategory extensionsCategory);
}
