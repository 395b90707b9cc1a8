/*
 * Checks that installed package versions come from composer.lock and follow its edits. It writes a
 * composer.json and a lock that lists paratest, then opens the folder as a project. Two startup
 * activities run synchronously in a fixed order. The service for that composer.json is then
 * queried before and after the lock is rewritten.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.lib.ComposerLibraryStartupActivity;
import com.jetbrains.php.roots.PhpDetectPsrRootsOnProjectOpen;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ComposerInstalledPackagesServiceTest {
  @Test
  void installedVersionsComeFromTheLockAndFollowItsChanges(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), "{\"require-dev\": {\"brianium/paratest\": \"^6.9\"}}");
    Path lock = Files.writeString(folder.resolve("composer.lock"), lock("v6.9.0"));
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // the root detection finds composer.json as the main config; the library activity then starts the Composer services
    for (Class<?> activityClass : List.of(PhpDetectPsrRootsOnProjectOpen.class, ComposerLibraryStartupActivity.class)) {
      // Each activity is found by class among the registered post-startup activities; orElseThrow
      // fails if one is not registered.
      ProjectActivity activity = (ProjectActivity)ExtensionPointName.<Object>create("com.intellij.postStartupActivity").getExtensionList()
        .stream().filter(activityClass::isInstance).findFirst().orElseThrow();
      // runBlocking waits until each suspending activity has finished. The next activity and the
      // queries therefore start only after it.
      BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> activity.execute(project, continuation));
    }

    VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(folder.resolve("composer.json").toString());
    // The service is obtained for the project and this composer.json.
    ComposerInstalledPackagesService service = ComposerInstalledPackagesService.getInstance(project, composerJson);
    // names are matched case-insensitively
    assertEquals("v6.9.0", service.getCurrentPackageVersion("Brianium/ParaTest"));
    // A package that is not in the lock gives null.
    assertNull(service.getCurrentPackageVersion("symfony/console"));

    // the changes tracker reads the lock again when it changes
    VfsUtil.saveText(LocalFileSystem.getInstance().findFileByPath(lock.toString()), lock("v7.1.0"));
    assertEquals("v7.1.0", service.getCurrentPackageVersion("brianium/paratest"));
  }

  private static String lock(String version) {
    // Builds a minimal lock with paratest only under packages-dev. For example, lock("v6.9.0")
    // sets "version": "v6.9.0", so the first query shows that versions are read from packages-dev.
    return "{\"packages\": [], \"packages-dev\": [{\"name\": \"brianium/paratest\", \"version\": \"" + version + "\"}]}";
  }
}
