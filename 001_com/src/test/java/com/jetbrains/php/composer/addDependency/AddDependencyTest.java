/*
 * Checks the executor behind the add-dependency dialog's Install button. It runs Composer for a
 * package from a local path repository, with packagist.org turned off, so no network is used. It
 * then expects the package under vendor and the constraint written to composer.json. At the end it
 * waits for all child processes so Composer is done before the temporary folder is removed.
 */
package com.jetbrains.php.composer.addDependency;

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
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class AddDependencyTest {
  @Test
  void installingADependencyRequiresItThroughComposer(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("composer"), "composer is not installed");
    // a package of this folder, from a path repository (no network)
    Files.createDirectories(folder.resolve("lib/greeter"));
    Files.writeString(folder.resolve("lib/greeter/composer.json"), "{\"name\": \"acme/greeter\", \"version\": \"1.2.0\"}");
    // The path repository points at lib/greeter with symlink false, so the package is copied into
    // vendor. The entry {"packagist.org": false} turns the public repository off.
    Path composerJson = Files.writeString(folder.resolve("composer.json"), """
      {"name": "acme/app",
       "repositories": [{"type": "path", "url": "lib/greeter", "options": {"symlink": false}}, {"packagist.org": false}]}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    TrustedProjects.setProjectTrusted(project, true);
    // These are the same steps openTrustedProject takes, written out here.
    assertTrue(ComposerDataService.getInstance(project).askForValidConfigurationIfNeeded());

    // what the dialog's Install button runs for the selected package and version
    AddDependencyDialog.createInstallingExecutor("acme/greeter", "^1.2", null, ComposerDataService.getInstance(project).getComposerExecution(),
                                                 null, project, LocalFileSystem.getInstance().findFileByPath(composerJson.toString()),
                                                 "test").execute();
    // The package's own composer.json under vendor shows that it was copied there.
    Path installed = folder.resolve("vendor/acme/greeter/composer.json");
    // The loop polls up to 600 times at 100 ms, about 60 s.
    for (int i = 0; i < 600 && !Files.exists(installed); i++) Thread.sleep(100);
    assertTrue(Files.exists(installed));
    String json = Files.readString(composerJson);
    // composer.json must now carry the requirement with the exact constraint that was passed,
    // ^1.2.
    assertTrue(json.contains("\"acme/greeter\": \"^1.2\""), json);
    // composer goes on writing vendor/ after the package is there: the folder is removed once it has ended
    ProcessHandle.current().descendants().forEach(p -> p.onExit().completeOnTimeout(p, 60, TimeUnit.SECONDS).join());
  }
}
