// Stand-in for the platform's EditorNotificationProvider: an extension that gives, for a file, the banner to show
// above each of its editors (or none).
package com.intellij.ui;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.util.function.Function;

public interface EditorNotificationProvider {
  ExtensionPointName<EditorNotificationProvider> EP_NAME = ExtensionPointName.create("com.intellij.editorNotificationProvider");

  Function<? super FileEditor, ? extends JComponent> collectNotificationData(Project project, VirtualFile file);
}
