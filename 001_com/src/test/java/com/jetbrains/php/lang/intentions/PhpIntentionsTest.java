/*
 * Runs an intention, named by class or by its display text from the PHP message bundle, at a
 * character offset of a temporary PHP file through the main entry's "intention" command, then
 * compares the file. The exit code is 0 when the intention applies and 1 when it is not available
 * there, in which case the file keeps its text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.idea.Main;
import com.jetbrains.php.PhpBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpIntentionsTest {
  /**
   * "*" binds tighter than "+", so "$b * 2" is one operand of the sum.
   */
  private static final String CODE = "<?php\nfunction f($a, $b) {\n    return $a + $b * 2;\n}\n";

  @Test
  void intentionAtTheOperatorFlipsTheBinaryExpression(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), CODE);
    String offset = String.valueOf(CODE.indexOf('+'));
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), offset, "PhpFlipBinaryExpressionIntention")));
    // The operands swap around "+", so "$a + $b * 2" becomes "$b * 2 + $a".
    assertEquals(CODE.replace("$a + $b * 2", "$b * 2 + $a"), Files.readString(file));
  }

  @Test
  void intentionNotAvailableAtTheOffsetLeavesTheFile(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), CODE);
    // At "return" the caret is not on a binary expression.
    String offset = String.valueOf(CODE.indexOf("return"));
    assertEquals(1, Main.INSTANCE.run(List.of("intention", file.toString(), offset, "PhpFlipBinaryExpressionIntention")));
    assertEquals(CODE, Files.readString(file));
  }

  @Test
  void doubleQuotedStringBecomesAHeredoc(@TempDir Path folder) throws Exception {
    String code = "<?php\n$t = \"a $s b\";\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // indexOf('a') finds the first "a", which lies inside the string literal.
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), String.valueOf(code.indexOf('a')), "PhpStringToHeredocIntention")));
    // The text goes between "<<<EOF" and an "EOF;" on its own line, with "$s" still interpolated.
    assertEquals("<?php\n$t = <<<EOF\na $s b\nEOF;\n", Files.readString(file));
  }

  @Test
  void interfaceMethodIsImplementedInTheClassThatLacksIt(@TempDir Path folder) throws Exception {
    String code = "<?php\ninterface Shape {\n    function area();\n}\nclass Sq implements Shape {\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // The offset is at "area" in the interface, yet the method is written into the class that
    // implements it.
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), String.valueOf(code.indexOf("area")), "PhpImplementMethodIntention")));
    assertTrue(Files.readString(file).matches("(?s).*class Sq implements Shape \\{\\s*function area\\(\\).*"));
  }

  @Test
  void parameterListIsSplitIntoLinesAndJoinedAgain(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction f($a, $b) {}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // One past the start of "$a" puts the caret inside the parameter name.
    String offset = String.valueOf(code.indexOf("$a") + 1);
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), offset, PhpBundle.message("intention.split.comma.separated.values"))));
    // The split puts each parameter on its own line, eight spaces in, and also lays the empty body
    // over two lines.
    assertEquals("<?php\nfunction f(\n        $a,\n        $b) {\n}\n", Files.readString(file));
    // The offset is found again in the new text because the split moved "$a".
    String joinOffset = String.valueOf(Files.readString(file).indexOf("$a") + 1);
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), joinOffset, PhpBundle.message("intention.join.comma.separated.values"))));
    assertEquals(code.replace("{}", "{\n}"), Files.readString(file));
  }

  @Test
  void ifBecomesASwitchWhoseBreaksKeepTheirTargets(@TempDir Path folder) throws Exception {
    // The break directly in the if leaves the while, while the one inside the foreach only leaves
    // the foreach.
    String code = """
      <?php
      function f($a, $xs) {
          while (true) {
              if ($a == 1) {
                  foreach ($xs as $x) {
                      break;
                  }
                  break;
              } elseif ($a == 2) {
                  g();
              }
          }
      }
      """;
    Path file = Files.writeString(folder.resolve("a.php"), code);
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), String.valueOf(code.indexOf("if")), "PhpReplaceIfWithSwitchIntention")));
    // Inside a switch, a plain break would leave the switch instead, so the while's break turns
    // into "break 2"; the foreach's break is kept, and the elseif branch ends with an added
    // "break;".
    assertEquals("""
      <?php
      function f($a, $xs) {
          while (true) {
              switch ($a) {
                  case 1:
                      foreach ($xs as $x) {
                          break;
                      }
                      break 2;
                  case 2:
                      g();
                      break;
              }
          }
      }
      """, Files.readString(file));
  }

  @Test
  void ifWhoseElseHoldsMoreThanOneStatementIsNotMadeATernary(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction f($c) {\n    if ($c) return 1; else { g(); return 2; }\n    return 3;\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // With two statements in the else there is no single value for a ternary, and the expected
    // exit code of 1 shows the intention is not available.
    assertEquals(1, Main.INSTANCE.run(List.of("intention", file.toString(), String.valueOf(code.indexOf("if")), "PhpReplaceIfWithTernaryIntention")));
    assertEquals(code, Files.readString(file));
  }
}
