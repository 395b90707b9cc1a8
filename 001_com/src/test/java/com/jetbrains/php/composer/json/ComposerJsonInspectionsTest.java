package com.jetbrains.php.composer.json;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComposerJsonInspectionsTest {
  @Test
  void inspectReportsAPackageRequiredTwiceAndPackagesNotInstalled(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), """
      {
        "require": {"php": ">=8.1", "symfony/console": "^6.0"},
        "require-dev": {"symfony/console": "^6.1", "phpunit/phpunit": "^10"}
      }
      """);
    String output = inspect(folder);
    // composer.json is parsed as JSON: both requirements of symfony/console are reported; with no vendor folder
    // each section's packages are not installed
    assertTrue(output.contains("composer.json:2: [PhpComposerDuplicatedRequirementInspection]"), output);
    assertTrue(output.contains("composer.json:3: [PhpComposerDuplicatedRequirementInspection]"), output);
    assertTrue(output.contains("composer.json:2: [PhpNotInstalledPackagesInspection] !inspection.json.all.not.installed.packages!"), output);
    assertTrue(output.contains("composer.json:3: [PhpNotInstalledPackagesInspection]"), output);
    // Two duplicate reports plus one not-installed report per section make 4.
    assertTrue(output.contains("4 problems"), output);

    // once vendor/ is there the packages are compared with composer.lock (whose names the packages cache, empty here,
    // must know first)
    Files.createDirectories(folder.resolve("vendor/symfony"));
    // With vendor/ present and no composer.lock, only the two duplicate reports are left.
    assertTrue(inspect(folder).contains("2 problems"));
  }

  @Test
  void inspectReportsAnAutoloadPathThatIsNotThere(@TempDir Path folder) throws Exception {
    Files.createDirectories(folder.resolve("src"));
    Files.writeString(folder.resolve("src/helpers.php"), "<?php\n");
    Files.writeString(folder.resolve("composer.json"), """
      {
        "autoload": {"files": ["src/helpers.php", "src/missing.php"], "psr-4": {"App\\\\": "lib/"}}
      }
      """);
    String output = inspect(folder);
    assertTrue(output.contains("composer.json:2: [ComposerJsonFileReferencesInspection] !inspection.composer.file.reference.problem!"), output);
    // src/missing.php and lib/
    assertEquals(2, output.lines().filter(line -> line.contains("[ComposerJsonFileReferencesInspection]")).count(), output);
    // each is fixed by making the folder that is not there (ComposerFileReferenceHelper)
    assertTrue(output.contains("(fixes: Create directory lib)"), output);
    // Applies only this inspection's fixes, which creates the lib folder.
    HostCommand.output("inspect", folder.toString(), "--fix", "ComposerJsonFileReferencesInspection");
    assertTrue(Files.isDirectory(folder.resolve("lib")));
  }

  /**
   * Runs every inspection over the whole folder and returns the printed report.
   */
  static String inspect(Path folder) throws Exception {
    return HostCommand.output("inspect", folder.toString());
  }
}
