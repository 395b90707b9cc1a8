/*
 * Supplies "@psalm-" as a doc tag prefix through PhpDocPrefixProvider.
 */
package com.jetbrains.php.psalm.types;

import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;

import org.jetbrains.annotations.NotNull;

public class PsalmDocPrefixProvider implements PhpDocPrefixProvider {
  @NotNull
  @Override
  public String getPrefix() {
    return "@psalm-";
  }
}
