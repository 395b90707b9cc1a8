// Stand-in for the platform's EditorFactory: the editors open in the IDE. This host shows no editor windows, so none is open.
package com.intellij.openapi.editor;

public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static EditorFactory getInstance() {
    return INSTANCE;
  }

  /** A new editor of the document, of the given kind. */
  public Editor createEditor(Document document, com.intellij.openapi.project.Project project, EditorKind kind) {
    if (kind == EditorKind.MAIN_EDITOR && project != null) com.intellij.openapi.wm.WindowManager.getInstance().frameOpened(project);
    return new com.intellij.openapi.editor.impl.EditorImpl(document, project, kind);
  }

  public Editor[] getAllEditors() {
    // Unlike the platform, editors made by createEditor are not listed.
    return new Editor[0];
  }
}
