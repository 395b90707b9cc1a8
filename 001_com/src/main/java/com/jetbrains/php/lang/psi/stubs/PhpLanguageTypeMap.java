package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * A type per PHP language level (as the stubs of built-in functions declare them), with the type
 * for any other level.
 */
public final class PhpLanguageTypeMap {
  private final Map<String, PhpType> myLanguageTypeMap;
  private final PhpType myDefaultType;

  public PhpLanguageTypeMap(@NotNull Map<String, PhpType> languageTypeMap, @NotNull PhpType defaultType) {
    // The given map is kept itself, not copied, so later changes the caller makes to it show
    // through getLanguageTypeMap.
    myLanguageTypeMap = languageTypeMap;
    myDefaultType = defaultType;
  }

  public @NotNull Map<String, PhpType> getLanguageTypeMap() {
    return myLanguageTypeMap;
  }

  public @NotNull PhpType getDefaultType() {
    return myDefaultType;
  }
}
