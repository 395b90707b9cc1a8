/*
 * Checks value completion in composer.json through the host's complete command: licences,
 * stabilities and script references. complete returns the printed variants, one per line.
 */
package com.jetbrains.php.composer.json;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ComposerJsonCompletionTest {
  @Test
  void composerJsonCompletesLicensesStabilitiesAndScriptReferences(@TempDir Path folder) throws Exception {
    // The text holds three unfinished values: "MI" for license, "be" for minimum-stability, and
    // "@" in a script list.
    String text = "{\n  \"license\": \"MI\",\n  \"minimum-stability\": \"be\",\n" +
                  "  \"scripts\": {\"test\": \"phpunit\", \"post-install-cmd\": [\"@\"]}\n}\n";
    Path json = Files.writeString(folder.resolve("composer.json"), text);
    // indexOf("\"MI") + 3 skips the quote and two letters, so the caret sits right after MI inside
    // the string. The same holds for "be", and for "@" with + 2.
    assertEquals(List.of("MIT"), complete(json, text.indexOf("\"MI") + 3));
    assertEquals(List.of("beta"), complete(json, text.indexOf("\"be") + 3));
    // Composer's own references, then the project's other scripts
    assertEquals(List.of("@php", "@composer", "@putenv", "@test"), complete(json, text.indexOf("\"@") + 2));
  }

  private static List<String> complete(Path file, int offset) throws Exception {
    return HostCommand.lines("complete", file.toString(), String.valueOf(offset));
  }
}
