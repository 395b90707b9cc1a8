package com.jetbrains.php.composer.json;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComposerJsonInspectionsTest {
  @Test
  void inspectReportsAPackageRequiredTwice(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), """
      {
        "require": {"php": ">=8.1", "symfony/console": "^6.0"},
        "require-dev": {"symfony/console": "^6.1", "phpunit/phpunit": "^10"}
      }
      """);
    String output = inspect(folder);
    // composer.json is parsed as JSON: both requirements of symfony/console are reported, nothing else
    assertTrue(output.contains("composer.json:2: [PhpComposerDuplicatedRequirementInspection]"), output);
    assertTrue(output.contains("composer.json:3: [PhpComposerDuplicatedRequirementInspection]"), output);
    assertTrue(output.contains("2 problems"), output);
  }

  static String inspect(Path folder) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString())));
    }
    finally {
      System.setOut(out);
    }
    return buffer.toString();
  }
}
