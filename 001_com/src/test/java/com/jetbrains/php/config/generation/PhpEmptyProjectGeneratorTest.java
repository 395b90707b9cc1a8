/*
 * Checks that the empty PHP project generator writes a composer.json only when Composer use is
 * requested, and fills it with the given required and dev packages. It also checks that an
 * existing composer.json is left untouched. The generator is taken from the directory project
 * generator extension list and run three times on the same folder and the first module.
 */
package com.jetbrains.php.config.generation;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.ComposerDependency;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PhpEmptyProjectGeneratorTest {
  @Test
  void emptyPhpProjectGetsAComposerJsonWithItsDependencies(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // findFirst with orElseThrow fails the test if no registered generator is a
    // PhpEmptyProjectGenerator.
    PhpEmptyProjectGenerator generator = ExtensionPointName.<Object>create("com.intellij.directoryProjectGenerator").getExtensionList()
      .stream().filter(PhpEmptyProjectGenerator.class::isInstance).map(PhpEmptyProjectGenerator.class::cast).findFirst().orElseThrow();
    var baseDir = LocalFileSystem.getInstance().findFileByPath(folder.toString());
    var module = ModuleManager.getInstance(project).getModules()[0];

    // without Composer the folder stays empty
    generator.generateProject(project, baseDir, new PhpEmptyProjectPeer.PhpNewProjectSettings(false, List.of(), List.of()), module);
    assertFalse(Files.exists(folder.resolve("composer.json")));

    generator.generateProject(project, baseDir, new PhpEmptyProjectPeer.PhpNewProjectSettings(
      true, List.of(new ComposerDependency("psr/log", "^3.0")), List.of(new ComposerDependency("phpunit/phpunit", "^10"))), module);
    // The first dependency list fills require and the second fills require-dev, and require-dev is
    // expected first. All whitespace is stripped before comparing, which is harmless here because
    // no key or value holds a space.
    assertEquals("{\"require-dev\":{\"phpunit/phpunit\":\"^10\"},\"require\":{\"psr/log\":\"^3.0\"}}",
                 Files.readString(folder.resolve("composer.json")).replaceAll("\\s", ""));

    // a composer.json already in the folder is kept
    Files.writeString(folder.resolve("composer.json"), "{\"name\": \"app/kept\"}");
    generator.generateProject(project, baseDir, new PhpEmptyProjectPeer.PhpNewProjectSettings(
      true, List.of(new ComposerDependency("psr/log", "^3.0")), List.of()), module);
    // The file is compared without stripping, so even its formatting must be unchanged.
    assertEquals("{\"name\": \"app/kept\"}", Files.readString(folder.resolve("composer.json")));
  }
}
