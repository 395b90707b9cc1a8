/*
 * Drives the composer.json new-file action against a folder chosen through a stub IDE view. update
 * must enable the action while the folder has no composer.json, and actionPerformed then writes
 * one there. A second update, made after the file exists, must leave it not enabled and visible.
 * The same event serves both updates, so its presentation reflects the latest call.
 */
package com.jetbrains.php.composer.json;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComposerJsonNewFileActionTest {
  @Test
  void composerJsonIsCreatedInTheSelectedFolderOnlyWhereThereIsNone(@TempDir Path folder) throws Exception {
    Path app = Files.createDirectory(folder.resolve("app"));
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiDirectory directory = PsiManager.getInstance(project).findDirectory(LocalFileSystem.getInstance().findFileByPath(app.toString()));
    // Every directory query answers the app folder, so the action sees that folder as the chosen
    // one. selectElement is left empty because only the file on disk is checked.
    IdeView view = new IdeView() {
      @Override public PsiDirectory[] getDirectories() { return new PsiDirectory[]{directory}; }
      @Override public PsiDirectory getOrChooseDirectory() { return directory; }
      @Override public void selectElement(PsiElement element) { }
    };
    ComposerJsonNewFileAction action = new ComposerJsonNewFileAction();
    // The data context answers only the IDE view key and gives null for any other id.
    AnActionEvent event = new AnActionEvent(project, id -> LangDataKeys.IDE_VIEW.getName().equals(id) ? view : null, null);

    action.update(event);
    assertTrue(event.getPresentation().isEnabledAndVisible());
    action.actionPerformed(event);
    String text = Files.readString(app.resolve("composer.json"));
    // The folder is named app and the generated name is expected to match it. The file's text is
    // passed as the failure message.
    assertTrue(text.contains("\"name\": \"app\"") && text.contains("\"minimum-stability\": \"stable\""), text);

    // Makes the virtual file system see the new file before the second update runs.
    LocalFileSystem.getInstance().refreshAndFindFileByPath(app.resolve("composer.json").toString());
    action.update(event);
    assertFalse(event.getPresentation().isEnabledAndVisible());
  }
}
