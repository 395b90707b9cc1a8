/*
 * Shows an info banner above text editors for PHP files that belong to the bundled stubs, with
 * actions to open the stubs repository in a browser, open the PHP runtime settings, or hide the
 * banner for good. collectNotificationData first checks an application-wide dismissal flag, then
 * the file type and isStubsFile. isStubsFile requires a grandparent directory named "stubs" and a
 * location inside the jar or, in internal mode, inside the compiled output directory. Dismissing
 * sets the flag and refreshes all notifications so the banner disappears at once.
 */
package com.jetbrains.php.config.library;

import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotificationProvider;
import com.intellij.ui.EditorNotifications;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.function.Function;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpEmbeddedStubsNotificationProvider implements EditorNotificationProvider, DumbAware {
  /**
   * Stored in the application-level PropertiesComponent, which is fetched without a project, so
   * one dismissal hides the banner in every project.
   */
  private static final String DO_NOT_SHOW_PROPERTY =
    "php.embedded.stubs.notification.provider.do.not.show.again.property";

  @Override
  public @Nullable Function<? super @NotNull FileEditor, ? extends @Nullable JComponent> collectNotificationData(
    @NotNull Project project,
    @NotNull VirtualFile file
  ) {
    // Checked before any file-type or path work, so a dismissed banner costs a single property
    // lookup.
    if (PropertiesComponent.getInstance().isTrueValue(DO_NOT_SHOW_PROPERTY)) {
      return null;
    }
    if (FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE) && isStubsFile(file)) {
      // The panel is built per editor; editors that are not TextEditor get null and show nothing.
      return fileEditor -> {
        if (fileEditor instanceof TextEditor) {
          EditorNotificationPanel panel = new EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Info);
          panel.setText(PhpBundle.message("php.embedded.stubs.notification.provider.notification"));
          panel.createActionLabel(
            PhpBundle.message("php.embedded.stubs.notification.provider.clone"),
            () -> BrowserUtil.browse("https://github.com/JetBrains/phpstorm-stubs/")
          );
          panel.createActionLabel(PhpBundle.message("php.embedded.stubs.notification.provider.provide"), () -> {
            PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
            // Open the project settings on the PHP runtime tab
            configurable.openPhpRuntimeTab(true);
            PhpUiUtil.editConfigurable(project, configurable);
          });
          panel.createActionLabel(PhpBundle.message("php.embedded.stubs.notification.provider.do.not.show.again"), () -> {
            PropertiesComponent.getInstance().setValue(DO_NOT_SHOW_PROPERTY, "true");
            // Re-runs collectNotificationData for open files, which now returns null at the flag
            // check and removes the banner.
            EditorNotifications.getInstance(project).updateAllNotifications();
          });

          return panel;
        }
        else {
          return null;
        }
      };
    }
    else {
      return null;
    }
  }

  /**
   * For example, ".../php.jar!/stubs/standard/basic.php" has parent "standard" and grandparent
   * "stubs", so it matches. A file lying directly in "stubs" does not, because its grandparent has
   * another name.
   */
  public static boolean isStubsFile(@Nullable VirtualFile file) {
    return file != null && "stubs".equals(getStubsRootName(file)) && isEmbeddedPhpRuntime(file);
  }

  private static boolean isEmbeddedPhpRuntime(@NotNull VirtualFile file) {
    String filePath = file.getPath();
    if (ApplicationManager.getApplication().isInternal() && filePath.contains("/out/classes/production/intellij.php.impl/stubs/")) {
      // in internal mode, stubs from the compiled output directory also count as embedded
      return true;
    }
    // Outside internal mode, only files read through the jar file system from the stubs folder of
    // php.jar qualify.
    return file.getFileSystem() instanceof JarFileSystem && filePath.contains("/php.jar!/stubs/");
  }

  /**
   * Returns null when the file has fewer than two ancestors, and isStubsFile then yields false.
   */
  private static @Nullable String getStubsRootName(@NotNull VirtualFile file) {
    VirtualFile parent = file.getParent();
    VirtualFile grandParent = parent == null ? null : parent.getParent();
    return grandParent == null ? null : grandParent.getName();
  }
}
