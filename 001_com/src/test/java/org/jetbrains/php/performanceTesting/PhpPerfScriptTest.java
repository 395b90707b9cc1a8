/*
 * Runs perfScript through Main on a project folder holding a.php plus a script of "%" commands.
 * Each test checks the exit code and the source left behind. Exit code 0 comes with a rewritten or
 * restored file. Exit code 1 comes with a command that has nothing to act on, or a command name
 * that is unknown.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpPerfScriptTest {
  private static final String CODE = "<?php\nfunction twice($n) {\n    $m = $n * 2;\n    return $m;\n}\nfunction useIt() {\n    echo twice(4);\n}\n";

  /**
   * Writes the script beside the project folder, not inside it, and returns the command's exit
   * code.
   */
  private static int perfScript(Path folder, String script) throws Exception {
    Files.createDirectories(folder.resolve("project"));
    Files.writeString(folder.resolve("project/a.php"), CODE);
    Files.writeString(folder.resolve("script.txt"), script);
    return Main.INSTANCE.run(List.of("perfScript", folder.resolve("project").toString(), folder.resolve("script.txt").toString()));
  }

  @Test
  void inlineMethodCommandInlinesTheCallAtTheCaret(@TempDir Path folder) throws Exception {
    assertEquals(0, perfScript(folder, "%openFile a.php\n%goto 7 10\n%phpInlineMethod\n"));
    assertEquals("<?php\nfunction twice($n) {\n    $m = $n * 2;\n    return $m;\n}\nfunction useIt() {\n    $m = 4 * 2;\n    echo $m;\n}\n",
                 Files.readString(folder.resolve("project/a.php")));
  }

  @Test
  void inlineWalkUndoesEachInlineAfterTheDaemonCheckedIt(@TempDir Path folder) throws Exception {
    // After the walk the file must equal CODE again, so every inline it made was undone.
    assertEquals(0, perfScript(folder, "%phpInlineMethodTest 1 1 0\n"));
    assertEquals(CODE, Files.readString(folder.resolve("project/a.php")));
  }

  @Test
  void extractMethodCommandExtractsTheStatementAtTheCaretIntoAFunction(@TempDir Path folder) throws Exception {
    assertEquals(0, perfScript(folder, "%openFile a.php\n%goto 7 5\n%phpExtractMethod\n"));
    assertEquals(CODE.replace("    echo twice(4);\n}\n", "    extracted();\n}\n\nfunction extracted(): void {\n    echo twice(4);\n}\n"),
                 Files.readString(folder.resolve("project/a.php")));
  }

  @Test
  void extractMethodWithNothingToExtractAtTheCaretFails(@TempDir Path folder) throws Exception {
    // The caret at the very start of "<?php" has no statement under it, so the command exits with
    // 1 and leaves the file unchanged.
    assertEquals(1, perfScript(folder, "%openFile a.php\n%goto 1 1\n%phpExtractMethod\n"));
    assertEquals(CODE, Files.readString(folder.resolve("project/a.php")));
  }

  @Test
  void extractedLoopTakesTheArrayWhoseIndexNamesTheLoopVariableWhole(@TempDir Path folder) throws Exception {
    String loop = "    foreach ([1, 2] as $i) {\n        echo $p[$i + 1];\n    }\n";
    Path file = Files.writeString(Files.createDirectories(folder.resolve("project")).resolve("b.php"), "<?php\nfunction show(array $p) {\n" + loop + "}\n");
    assertEquals(0, perfScript(folder, "%openFile b.php\n%goto 3 5\n%phpExtractMethod\n"));
    // $p is used only through an index in the loop, yet the whole array is passed, and its type is
    // kept in the new function's parameter.
    assertEquals("<?php\nfunction show(array $p) {\n    extracted($p);\n}\n\nfunction extracted(array $p): void {\n" + loop + "}\n", Files.readString(file));
  }

  @Test
  void unknownCommandIsRefused(@TempDir Path folder) throws Exception {
    assertEquals(1, perfScript(folder, "%openFile a.php\n%phpNoSuchCommand\n"));
  }
}
