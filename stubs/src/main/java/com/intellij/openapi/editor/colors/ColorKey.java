// Stand-in for the platform's ColorKey: the name of a colour an editor's colour scheme gives, with its default.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ColorKey {
  private final String myExternalName;
  private final Color myDefaultColor;

  private ColorKey(@NotNull String externalName, @Nullable Color defaultColor) {
    myExternalName = externalName;
    myDefaultColor = defaultColor;
  }

  public static @NotNull ColorKey createColorKey(@NotNull String externalName, @Nullable Color defaultColor) {
    return new ColorKey(externalName, defaultColor);
  }

  public @NotNull String getExternalName() {
    return myExternalName;
  }

  public @Nullable Color getDefaultColor() {
    return myDefaultColor;
  }
}
