/*
 * Runs the host's inlays command on a composer.json whose lock lists only psr/log, and expects one
 * version inlay after that requirement.
 */
package com.jetbrains.php.composer.actions.update;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ComposerPackageVersionInlayTest {
  @Test
  void inlaysShowTheInstalledVersionAfterEachRequirement(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), """
      {"require": {"psr/log": "^3.0",
                   "symfony/console": "^6.0"}}
      """);
    Files.writeString(folder.resolve("composer.lock"), "{\"packages\": [{\"name\": \"psr/log\", \"version\": \"3.0.2\"}], \"packages-dev\": []}");
    // the project's main composer.json: psr/log is installed (after its comma), symfony/console is not
    assertEquals(List.of("no parameter hints provider for JSON", "1:32 3.0.2"),
                 HostCommand.lines("inlays", folder.resolve("composer.json").toString()));
  }
}
