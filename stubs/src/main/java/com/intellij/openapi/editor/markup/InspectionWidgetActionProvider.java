// Stand-in for the platform's InspectionWidgetActionProvider: registered under com.intellij.inspectionWidgetActionProvider,
// it gives an action that the editor's inspection widget (the problems summary at the editor's top right) shows.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InspectionWidgetActionProvider {
  ExtensionPointName<InspectionWidgetActionProvider> EP_NAME = ExtensionPointName.create("com.intellij.inspectionWidgetActionProvider");

  /** The widget's action for the editor; null for none. */
  @Nullable
  AnAction createAction(@NotNull Editor editor);
}
