/*
 * Checks the metrics the Composer config collector reports for a project whose composer.json is
 * registered. It expects one event per required package with its version and constraint operator,
 * one per repository type, and one describing the json file's state and PHP versions.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.openapi.project.Project;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.composer.ComposerDataService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ComposerConfigCollectorTest {
  @Test
  void theConfiguredComposerJsonItsPackagesAndRepositoriesAreReported(@TempDir Path folder) throws Exception {
    Path json = Files.writeString(folder.resolve("composer.json"), """
      {"require": {"php": ">=8.1", "psr/log": "^3.0"}, "repositories": [{"type": "path", "url": "../lib"}]}
      """);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // The file is registered before collecting, because the json event is expected to report its
    // state as configured.
    ComposerDataService.getInstance(project).setConfigPathAndLibraryUpdateStatus(json.toString(), false);

    // Sorting only orders the list shown in failure messages, since every check is by containment.
    List<String> metrics = new ComposerConfigCollector().getMetrics(project).stream().map(Object::toString).sorted().toList();
    // the package events carry each requirement's version and its constraint's operator, as the event's rule allows
    assertTrue(metrics.contains("php.composer.config.package v11=[name=psr/log, dev=false, version=3.0, constraint=^]"), metrics.toString());
    // >=8.1 is split into the operator >= and the version 8.1.
    assertTrue(metrics.contains("php.composer.config.package v11=[name=php, dev=false, version=8.1, constraint=>=]"), metrics.toString());
    assertTrue(metrics.contains("php.composer.config.repository v11=[repository_type=path]"), metrics.toString());
    // The prefix match leaves the rest of this event unchecked. php_versions holds 8.1, taken from
    // the php requirement.
    assertTrue(metrics.stream().anyMatch(metric -> metric.startsWith("php.composer.config.json v11=[state=configured, php_versions=[8.1]")),
               metrics.toString());
  }
}
