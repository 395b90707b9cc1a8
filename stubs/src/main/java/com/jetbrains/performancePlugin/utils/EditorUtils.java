// Stand-in for the performance-testing plug-in's EditorUtils: the data an action in the editor is performed with.
package com.jetbrains.performancePlugin.utils;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

public final class EditorUtils {
  private EditorUtils() {
  }

  /** The editor, and as PSI element what the reference at its caret resolves to, else the declaration named there. */
  public static DataContext createEditorContext(Editor editor) {
    return dataId -> {
      if (CommonDataKeys.EDITOR.getName().equals(dataId)) return editor;
      if (CommonDataKeys.PSI_ELEMENT.getName().equals(dataId)) {
        return TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED);
      }
      return null;
    };
  }
}
