// Stand-in for the platform's EditorColorsManager: holds the one colour scheme in use.
package com.intellij.openapi.editor.colors;

public class EditorColorsManager {
  private static final EditorColorsManager ourInstance = new EditorColorsManager();

  private final EditorColorsScheme myScheme = new EditorColorsScheme();

  public static EditorColorsManager getInstance() {
    return ourInstance;
  }

  public EditorColorsScheme getGlobalScheme() {
    return myScheme;
  }

  public EditorColorsScheme getSchemeForCurrentUITheme() {
    return myScheme;
  }
}
