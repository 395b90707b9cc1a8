/*
 * Checks that the install and dump-autoload executors run Composer where composer.json lies, by
 * watching vendor/autoload.php appear. execute returns before Composer ends, so waitFor polls for
 * the file after each run. openTrustedProject is shared with other Composer tests, which reuse its
 * project setup.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

public class ComposerInstallActionTest {
  @Test
  void installAndDumpAutoloadRunComposerInTheFolderOfComposerJson(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("composer"), "composer is not installed");
    Path composerJson = Files.writeString(folder.resolve("composer.json"), "{\"name\": \"acme/app\", \"require\": {}}");
    Project project = openTrustedProject(folder);

    // The executor is built for the composer.json found through the local file system. Success is
    // judged only by the autoloader that follows.
    ComposerInstallAction.createExecutor(project, LocalFileSystem.getInstance().findFileByPath(composerJson.toString()), null).execute();
    Path autoload = folder.resolve("vendor/autoload.php");
    waitFor(autoload);

    // dump-autoload writes the autoloader again
    Files.delete(autoload);
    // The execution comes from the data service, which openTrustedProject has set to a valid
    // Composer.
    ComposerDumpAutoloadAction.createExecutor(project, ComposerDataService.getInstance(project).getComposerExecution(),
                                              LocalFileSystem.getInstance().findFileByPath(composerJson.toString()), null, "test").execute();
    waitFor(autoload);
  }

  /** The folder opened as a trusted project; with no Composer configured, the one on the PATH is taken. */
  public static Project openTrustedProject(Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Trust is set before configuration is asked for. askForValidConfigurationIfNeeded must return
    // true, meaning a usable Composer was found.
    TrustedProjects.setProjectTrusted(project, true);
    assertTrue(ComposerDataService.getInstance(project).askForValidConfigurationIfNeeded());
    return project;
  }

  private static void waitFor(Path file) throws InterruptedException {
    // The loop polls up to 600 times at 100 ms, about 60 s. If the file never appears, the assert
    // message names it.
    for (int i = 0; i < 600 && !Files.exists(file); i++) Thread.sleep(100);
    assertTrue(Files.exists(file), file.toString());
  }
}
