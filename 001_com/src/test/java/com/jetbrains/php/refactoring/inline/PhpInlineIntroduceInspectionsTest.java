/*
 * Runs the host's inspect command on one PHP file in a temporary folder. It either applies one
 * inspection's fix and checks the file afterwards, or collects the report and checks that each
 * expected problem is named at its place.
 */
package com.jetbrains.php.refactoring.inline;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The inspections whose quick fixes inline or introduce variables, run by the host's inspect command. */
class PhpInlineIntroduceInspectionsTest {
  /**
   * The folder, not the file, is inspected, and options such as --fix and an inspection name
   * follow it. Returns the command's output.
   */
  private static String inspect(Path folder, String code, String... options) throws Exception {
    Files.writeString(folder.resolve("a.php"), code);
    List<String> args = new ArrayList<>(List.of("inspect", folder.toString()));
    args.addAll(List.of(options));
    return HostCommand.output(args);
  }

  @Test
  void unnecessaryLocalVariableIsInlinedByItsFix(@TempDir Path folder) throws Exception {
    // $b is assigned once and read once, so its value takes the read's place.
    inspect(folder, "<?php\nfunction f() {\n    $b = 2;\n    return $b;\n}\n", "--fix", "PhpUnnecessaryLocalVariableInspection");
    assertEquals("<?php\nfunction f() {\n    return 2;\n}\n", Files.readString(folder.resolve("a.php")));
  }

  @Test
  void privateFieldUsedInOneMethodBecomesALocalVariable(@TempDir Path folder) throws Exception {
    // $tmp is written and read only in run, so the field declaration goes and both uses become a
    // local.
    inspect(folder, "<?php\nclass H {\n    private $tmp;\n    public function run() {\n        $this->tmp = 5;\n        return $this->tmp + 1;\n    }\n}\n",
            "--fix", "PhpPrivateFieldCanBeLocalVariableInspection");
    assertEquals("<?php\nclass H {\n    public function run() {\n        $tmp = 5;\n        return $tmp + 1;\n    }\n}\n",
                 Files.readString(folder.resolve("a.php")));
  }

  @Test
  void eachReportsItsCase(@TempDir Path folder) throws Exception {
    // With no options, every inspection reports. The number after a.php: counts lines of this text
    // from 1 at <?php.
    String out = inspect(folder, """
      <?php
      class P {
          public readonly int $id;
          public int $count;
          public function __construct() {
              $this->id = 1;
              $this->id = 2;
              echo $this->count;
              $unused = 1;
          }
          private function scale($factor) { return $factor * 2; }
          public function both() { return $this->scale(3) + $this->scale(3); }
      }
      function byRef(&$x) {}
      byRef(1 + 2);
      function arr(array $arr) {
          $arr['y'] = 5;
      }
      """);
    // The entries are the second write to readonly $id, the read of $count that was never set,
    // $unused, scale called twice with 3, a sum passed by reference, and $arr written but never
    // read, which two inspections report.
    for (String problem : List.of("a.php:7: [PhpSecondWriteToReadonlyPropertyInspection]", "a.php:8: [PhpTypedPropertyMightBeUninitializedInspection]",
                                  "a.php:9: [PhpUnusedLocalVariableInspection]", "a.php:11: [PhpSameParameterValueInspection]",
                                  "a.php:15: [PhpPassByRefInspection]", "a.php:17: [PhpArrayUsedOnlyForWriteInspection]",
                                  "a.php:17: [PhpArrayWriteIsNotUsedInspection]")) {
      assertTrue(out.contains(problem), problem + " in\n" + out);
    }
  }
}
