// Stand-in for the platform's EditorUtil: the editor's font (the look and feel's monospaced one).
package com.intellij.openapi.editor.ex.util;

import java.awt.Font;

public final class EditorUtil {
  private EditorUtil() {
  }

  public static Font getEditorFont() {
    return new Font(Font.MONOSPACED, Font.PLAIN, 12);
  }
}
