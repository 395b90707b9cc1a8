/*
 * Checks which phar archives the PHP index treats as library roots. Each test builds tools.phar,
 * holding class PharTool, with PharSearcherTest.toolsPhar, so each is skipped without php. The
 * first two tests read the host's index command, once as is and once with the archive listed under
 * ExcludedPharFiles in .idea/workspace.xml. The third opens the project in-process and runs the
 * library startup activity. It then excludes the archive through the PhpIgnorePharAction action,
 * checking the class index before and PharLibraryManager and the index after.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.HostCommand;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.library.PhpLibraryStartupActivity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PharLibraryManagerTest {
  @Test
  void aClassInsideAPharOfTheProjectIsIndexed(@TempDir Path folder) throws Exception {
    PharSearcherTest.toolsPhar(folder);
    // The whole output is passed as the assertion message, so a failure shows what was indexed.
    String out = HostCommand.output("index", folder.toString());
    // extract_phar is the class of the stub PHP writes into the archive
    assertTrue(out.contains("php.class.shortName: extract_phar, phartool"), out);
  }

  @Test
  void aPharExcludedInTheWorkspaceFileIsNoLibraryRoot(@TempDir Path folder) throws Exception {
    Path phar = PharSearcherTest.toolsPhar(folder);
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/workspace.xml"), "<project version=\"4\"><component name=\"ExcludedPharFiles\"><excludedPaths>" +
                                                             "<path value=\"" + phar + "\"/></excludedPaths></component></project>");
    // Lines are compared whole, so this expects a line that is exactly the key followed by an
    // empty value.
    assertTrue(HostCommand.lines("index", folder.toString()).contains("php.class.shortName: "));
  }

  @Test
  void anIgnoredPharLeavesTheLibraryRoots(@TempDir Path folder) throws Exception {
    Path phar = PharSearcherTest.toolsPhar(folder);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // The activity is looked up among the registered postStartupActivity extensions;
    // findExtensionOrFail throws if it is not registered.
    ExtensionPointName.create("com.intellij.postStartupActivity").findExtensionOrFail(PhpLibraryStartupActivity.class).runActivity(project);
    // An empty task run with invokeAndWait returns only after everything queued on the event
    // thread before it has run, so any work the activity posted there is done before the index is
    // read.
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals(1, PhpIndex.getInstance(project).getClassesByName("PharTool").size());

    VirtualFile local = LocalFileSystem.getInstance().findFileByNioFile(phar);
    AnAction action = ActionManager.getInstance().getAction("PhpIgnorePharAction");
    // The data context answers only the selected-files key, with the archive as the single
    // selection; every other key gives null.
    AnActionEvent event = new AnActionEvent(project, id -> CommonDataKeys.VIRTUAL_FILE_ARRAY.getName().equals(id) ? new VirtualFile[]{local} : null, null);
    action.update(event);
    assertTrue(event.getPresentation().isVisible());
    // The action runs on the event thread, as it would from a menu, and the update before it must
    // have made the action visible for this selection.
    SwingUtilities.invokeAndWait(() -> action.actionPerformed(event));
    assertTrue(PharLibraryManager.getInstance(project).isExcluded(PharFileSystem.getInstance().getRootByLocal(local)));
    assertTrue(PhpIndex.getInstance(project).getClassesByName("PharTool").isEmpty());
  }
}
