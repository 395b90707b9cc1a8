/*
 * Runs the Composer project generator end to end against a local path repository, so
 * create-project needs no network. It writes a skeleton package and opens an empty app folder as a
 * trusted project. It then finds the registered generator and passes settings whose extra option
 * points Composer at the skeleton. Because the later steps finish in the background, the test
 * polls until vendor/autoload.php exists and the temporary composer folder is gone. It then checks
 * the copied file and the config path the data service records.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.composer.actions.ComposerInstallActionTest;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ComposerProjectGeneratorTest {
  @Test
  void composerCreatesTheProjectFromAPackageAndInstallsIt(@TempDir Path temp) throws Exception {
    // The test is skipped, not failed, when no composer executable is found on the PATH.
    assumeTrue(PhpScriptRunConfigurationTest.onPath("composer"), "composer is not installed");
    Path skeleton = Files.createDirectories(temp.resolve("skeleton"));
    Files.writeString(skeleton.resolve("composer.json"), "{\"name\": \"acme/skeleton\", \"version\": \"1.0.0\", \"require\": {}}");
    Files.writeString(skeleton.resolve("index.php"), "<?php echo 'hello';\n");
    Path folder = Files.createDirectories(temp.resolve("app"));
    Project project = ComposerInstallActionTest.openTrustedProject(folder);
    // The generator is picked by type from all registered directory project generators, so the
    // instance tested is the one the platform uses. orElseThrow fails the test if none is
    // registered.
    ComposerProjectGenerator generator = ExtensionPointName.<Object>create("com.intellij.directoryProjectGenerator").getExtensionList()
      .stream().filter(ComposerProjectGenerator.class::isInstance).map(ComposerProjectGenerator.class::cast).findFirst().orElseThrow();
    // the wizard's form asks for a package first
    assertNotNull(generator.createPeer().validate());

    // the options as typed in the form (quotes kept by their backslashes)
    String repository = "--repository=" + ("{\"type\":\"path\",\"url\":\"" + skeleton + "\",\"options\":{\"symlink\":false}}")
      .replace("\"", "\\\"");
    // The settings use the Composer execution held by the project's data service. The generator is
    // given the project's first module.
    generator.generateProject(project, LocalFileSystem.getInstance().findFileByPath(folder.toString()),
                              new ComposerProjectSettings(false, new ComposerPackage("acme/skeleton"), null, repository,
                                                          ComposerDataService.getInstance(project).getComposerExecution()),
                              ModuleManager.getInstance(project).getModules()[0]);
    // create-project fills a folder that is then copied into the project's root and removed, and install runs there
    // (the removal and install run in the background, in either order)
    Path autoload = folder.resolve("vendor/autoload.php");
    // The loop polls at most 600 times at 100 ms, about 60 s. It stops only when the autoloader
    // exists and the composer folder is gone, because the two happen in either order. The asserts
    // after it show which condition was not met.
    for (int i = 0; i < 600 && (!Files.exists(autoload) || Files.exists(folder.resolve("composer"))); i++) Thread.sleep(100);
    assertTrue(Files.exists(autoload));
    assertEquals("<?php echo 'hello';\n", Files.readString(folder.resolve("index.php")));
    assertFalse(Files.exists(folder.resolve("composer")));
    // After the copy, the recorded config path points to the composer.json in the project root,
    // not in the removed folder.
    assertEquals(folder.resolve("composer.json").toString(), ComposerDataService.getInstance(project).getConfigPath());
  }
}
