/*
 * Decides which editors get the Composer info bar: only files named exactly "composer.json" on the
 * local file system. The quick-actions setting is read each time a panel is built, so a file that
 * qualifies still shows no panel while the setting is off. DumbAware lets the provider run during
 * indexing.
 */
package com.jetbrains.php.composer.editor;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationProvider;
import com.jetbrains.php.composer.ComposerDataService;

import java.util.function.Function;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ComposerEditorNotificationPanelProvider implements EditorNotificationProvider, DumbAware {

  @Override
  public @Nullable Function<? super @NotNull FileEditor, ? extends @Nullable JComponent> collectNotificationData(@NotNull Project project,
                                                                                                                 @NotNull VirtualFile file) {
    if ("composer.json".equals(file.getName()) && file.isInLocalFileSystem()) {
      return fileEditor -> {
        // Returning null here means no panel is shown for this editor.
        if (!ComposerDataService.getInstance(project).isShowQuickActionsPanel()) return null;
        return new ComposerEditorNotificationPanel(project, file, fileEditor);
      };
    }

    // Any other file, or a composer.json file that is not on the local file system, gets no panel
    // factory at all.
    return null;
  }
}
