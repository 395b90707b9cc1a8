/*
 * Runs the duplicates host command on a PHP class whose methods a and b share the same three
 * statements. It first lists the clone, then runs with --fix, which extracts the statements into
 * one method called from both.
 */
package com.jetbrains.clones.languagescope;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpDuplicateScopeTest {
  @Test
  void duplicatedStatementsAreFoundAndExtractedIntoOneMethod(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("c.php"), """
      <?php
      class C {
        function a($x) {
          $s = $x * 2;
          $t = $s + 1;
          echo $t;
        }
        function b($y) {
          $s = $y * 2;
          $t = $s + 1;
          echo $t;
        }
      }
      """);
    // the fix's name is a message of the plug-in's packed bundle, which reads as its key here
    String clone = "c.php:4-6 duplicated at c.php:9-11 (weight 17) (fixes: !refactoring.extract.method.from.duplicate.code!)";
    // Without --fix the only output line is that one clone.
    assertEquals(List.of(clone), HostCommand.lines("duplicates", file.toString()));

    // The first line of the --fix run still reports the same clone.
    assertEquals(clone, HostCommand.lines("duplicates", file.toString(), "--fix").get(0));
    String text = Files.readString(file);
    // With limit -1 the split keeps trailing pieces, so the piece count minus one is the number of
    // occurrences, and exactly one "$t = $s + 1;" must remain.
    assertEquals(1, text.split("\\$t = \\$s \\+ 1;", -1).length - 1, text);
    assertTrue(text.contains("$this->extracted($x);") && text.contains("$this->extracted($y);"), text);
  }
}
