/*
 * Checks that the registered action "PhpOpenInBrowserEditorContextBarGroupAction" is enabled and
 * visible for a page script, but not for a file that declares a class or for a diff editor. The
 * test writes two PHP files to a temporary folder, starts the application, opens the folder as a
 * project and registers a browser. It then asks `shown` about each case. `shown` runs only the
 * action's `update`, so the test checks the bar's presentation and never opens a browser.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpOpenInBrowserEditorContextBarGroupActionTest {
  @Test
  void theBarOffersBrowsersForPagesButNotForClassFilesOrDiffs(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("page.php"), "<?php echo 'hi';\n");
    Files.writeString(folder.resolve("User.php"), "<?php\nnamespace App;\nclass User {}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Adds one browser under a fresh random id, with no further settings, so that the page case
    // has a browser to offer.
    WebBrowserManager.getInstance().addBrowser(UUID.randomUUID(), "firefox", null);
    AnAction action = ActionManager.getInstance().getAction("PhpOpenInBrowserEditorContextBarGroupAction");
    // The same action instance is reused for all three calls. Each call builds its own event, so
    // one case's presentation does not carry over to the next.
    assertTrue(shown(action, project, folder.resolve("page.php"), EditorKind.MAIN_EDITOR));
    assertFalse(shown(action, project, folder.resolve("User.php"), EditorKind.MAIN_EDITOR));
    assertFalse(shown(action, project, folder.resolve("page.php"), EditorKind.DIFF));
  }

  /**
   * Resolves the path to a PSI file through the local file system and creates an editor of the
   * requested kind over that file's document. It wraps both in an event, calls `update` directly
   * and reports whether the presentation ended up enabled and visible.
   */
  private static boolean shown(AnAction action, Project project, Path path, EditorKind kind) {
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString()));
    var editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(file), project, kind);
    // The data provider receives a string id, so it matches on the key names. `EDITOR` and
    // `PSI_FILE` are the only ids answered, and every other id yields null.
    AnActionEvent event = new AnActionEvent(project, dataId -> CommonDataKeys.EDITOR.getName().equals(dataId) ? editor
                                                              : CommonDataKeys.PSI_FILE.getName().equals(dataId) ? file : null, null);
    action.update(event);
    return event.getPresentation().isEnabledAndVisible();
  }
}
