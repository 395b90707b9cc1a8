package com.jetbrains.php.postfixCompletion;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpPostfixTemplatesTest {
  private static final String CODE = "<?php\nfunction f($x) {\n    $x\n}\n";

  /** Runs `postfix` with the caret after `$x` and gives the file's text afterwards. */
  private static String expand(Path folder, String key, int exitCode) throws Exception {
    Path file = folder.resolve("a.php");
    Files.writeString(file, CODE);
    assertEquals(exitCode, Main.INSTANCE.run(List.of("postfix", file.toString(), String.valueOf(CODE.indexOf("$x\n") + 2), key)));
    return Files.readString(file);
  }

  @Test
  void ifSurroundsTheExpressionWithAnIfStatement(@TempDir Path folder) throws Exception {
    assertEquals("<?php\nfunction f($x) {\n    if ($x) {\n\n}\n}\n", expand(folder, "if", 0));
  }

  @Test
  void echoPrintsTheExpression(@TempDir Path folder) throws Exception {
    assertEquals("<?php\nfunction f($x) {\n    echo $x;\n}\n", expand(folder, "echo", 0));
  }

  @Test
  void issetTakesNoCall(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    Files.writeString(file, "<?php\nf()\n");
    assertEquals(1, Main.INSTANCE.run(List.of("postfix", file.toString(), "9", "isset")));
    assertEquals("<?php\nf()\n", Files.readString(file));
  }
}
