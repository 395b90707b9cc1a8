// Stand-in for the platform's EditorFactory: the editors open in the IDE. This host shows no editor windows, so none is open.
package com.intellij.openapi.editor;

public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  public Editor[] getAllEditors() {
    return new Editor[0];
  }
}
