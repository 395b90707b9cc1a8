// Stand-in for the platform's EditorGutterComponentEx: the editor's gutter (left margin), painted with its background or not.
package com.intellij.openapi.editor.ex;

import javax.swing.JComponent;

public class EditorGutterComponentEx extends JComponent {
  private boolean myPaintBackground = true;

  public void setPaintBackground(boolean paintBackground) {
    myPaintBackground = paintBackground;
  }

  public boolean isPaintBackground() {
    return myPaintBackground;
  }
}
