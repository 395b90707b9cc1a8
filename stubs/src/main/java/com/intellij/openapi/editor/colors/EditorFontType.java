// Stand-in for the platform's EditorFontType: the editor's font styles, and the editor font of the global scheme
// (here the platform's monospaced font).
package com.intellij.openapi.editor.colors;

import java.awt.Font;

public enum EditorFontType {
  PLAIN, BOLD, ITALIC, BOLD_ITALIC;

  public static Font getGlobalPlainFont() {
    return new Font(Font.MONOSPACED, Font.PLAIN, 13);
  }
}
