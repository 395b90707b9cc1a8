package com.jetbrains.php.tools.quality;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.tools.quality.phpcs.PhpCSBlackList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QualityToolsExcludedFilesActionProviderTest {
  @Test
  void theInspectionWidgetShowsTheExcludedMarkOnlyForAFileAQualityToolExcludes(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), "<?php\necho 1;\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(folder.resolve("a.php"));
    // A main editor on the file's document is what the widget's action is created for.
    Editor editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project, EditorKind.MAIN_EDITOR);
    // findExtensionOrFail fails if the provider is not registered.
    DefaultActionGroup group = (DefaultActionGroup)InspectionWidgetActionProvider.EP_NAME.findExtensionOrFail(QualityToolsExcludedFilesActionProvider.class).createAction(editor);
    // The group's first child is the mark that shows whether the file is excluded.
    AnAction mark = group.getChildActionsOrStubs()[0];

    AnActionEvent shown = event(project, editor);
    group.update(shown);
    // A file no quality tool excludes shows no mark.
    assertFalse(shown.getPresentation().isVisible());

    // Adding the file to PHP_CodeSniffer's exclusions makes it an excluded file.
    project.getService(PhpCSBlackList.class).addFile(file);
    // A new event is used each time, so the presentation from the earlier update cannot carry
    // over.
    group.update(shown = event(project, editor));
    assertTrue(shown.getPresentation().isEnabledAndVisible());
    AnActionEvent markShown = event(project, editor);
    mark.update(markShown);
    // The mark shows the ShowIgnored icon.
    assertEquals(AllIcons.RunConfigurations.ShowIgnored, markShown.getPresentation().getIcon());
  }

  private static AnActionEvent event(Project project, Editor editor) {
    // The data context supplies only the editor and gives null for every other key.
    return new AnActionEvent(project, id -> CommonDataKeys.EDITOR.getName().equals(id) ? editor : null, null);
  }
}
