/*
 * Runs the inline command through Main, and once the inline method intention, on a file in a
 * temporary folder, with the caret at the first occurrence of a marker text. Each test checks the
 * exit code, 0 when the inline is done and 1 when it is refused, and then the file's whole text.
 */
package com.jetbrains.php.refactoring.inline;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpInlineTest {
  /**
   * Returns the exit code. The caret offset is the first match of at, so each marker is chosen to
   * pick out one place.
   */
  private static int inline(Path file, String code, String at) throws Exception {
    Files.writeString(file, code);
    return Main.INSTANCE.run(List.of("inline", file.toString(), String.valueOf(code.indexOf(at))));
  }

  @Test
  void variableValueGoesIntoEveryReadAndTheAssignmentGoes(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    // `$x;` first occurs in `echo $x;`, so the caret is on a read rather than on the assignment.
    assertEquals(0, inline(file, "<?php\nfunction f() {\n    $x = 1 + 2;\n    echo $x;\n    return $x * 3;\n}\n", "$x;"));
    // Parentheses appear where the value goes into a product, so 1 + 2 is still evaluated first.
    assertEquals("<?php\nfunction f() {\n    echo 1 + 2;\n    return (1 + 2) * 3;\n}\n", Files.readString(file));
  }

  @Test
  void variableReadByAnotherVariablesCompoundAssignmentLeavesThatAssignment(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    // The caret is on $a's definition; $b's own assignments stay.
    assertEquals(0, inline(file, "<?php\nfunction f() {\n    $a = 5;\n    $b = 1;\n    $b += $a;\n    return $b;\n}\n", "$a = 5"));
    assertEquals("<?php\nfunction f() {\n    $b = 1;\n    $b += 5;\n    return $b;\n}\n", Files.readString(file));
  }

  @Test
  void variableWithoutOneDominatingDefinitionIsRefused(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    String code = "<?php\nfunction f($c) {\n    if ($c) { $x = 1; } else { $x = 2; }\n    return $x;\n}\n";
    // The two branch definitions both reach the return, so the command ends with 1 and leaves the
    // file as written.
    assertEquals(1, inline(file, code, "$x;\n}"));
    assertEquals(code, Files.readString(file));
  }

  @Test
  void constantsOfAFileAndOfAClassGoIntoTheirUses(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    String code = "<?php\nconst LIMIT = 10;\nclass Box {\n    const SIZE = 3;\n    public function area() { return self::SIZE * LIMIT; }\n}\n";
    assertEquals(0, inline(file, code, "LIMIT; }"));
    // The offset comes from the rewritten file, because the first inline shifted the text before
    // SIZE.
    assertEquals(0, Main.INSTANCE.run(List.of("inline", file.toString(), String.valueOf(Files.readString(file).indexOf("SIZE *")))));
    assertEquals("<?php\nclass Box {\n    public function area() { return 3 * 10; }\n}\n", Files.readString(file));
  }

  @Test
  void functionBodyReplacesItsCallAndTheFunctionGoes(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    String code = "<?php\nfunction twice($n) {\n    $m = $n * 2;\n    return $m;\n}\nfunction useIt() {\n    echo twice(4);\n}\n";
    assertEquals(0, inline(file, code, "twice(4)"));
    // $m keeps its assignment, the call becomes $m, and twice's declaration is removed.
    assertEquals("<?php\nfunction useIt() {\n    $m = 4 * 2;\n    echo $m;\n}\n", Files.readString(file));
  }

  @Test
  void privateMethodUsedOnceIsInlinedByTheIntentionAndByInline(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    String code = "<?php\nclass Box {\n    private function twice($n) {\n        return $n * 2;\n    }\n    public function run() {\n        return $this->twice(4) + 1;\n    }\n}\n";
    String inlined = "<?php\nclass Box {\n    public function run() {\n        return 4 * 2 + 1;\n    }\n}\n";
    // The intention runs first; the inline helper then writes the same code again, so both
    // operations start from the same text.
    Files.writeString(file, code);
    assertEquals(0, Main.INSTANCE.run(List.of("intention", file.toString(), String.valueOf(code.indexOf("twice(4")), "PhpInlineMethodIntention")));
    assertEquals(inlined, Files.readString(file));
    assertEquals(0, inline(file, code, "twice(4"));
    assertEquals(inlined, Files.readString(file));
  }

  @Test
  void methodPassingItsObjectOnGetsTheCallsReceiverInItsPlace(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    String code = "<?php\nclass Foo {\n    private function help($r) {\n        return $r->add($this);\n    }\n"
                  + "    public function run(Foo $other, $r) {\n        return $other->help($r);\n    }\n}\n";
    assertEquals(0, inline(file, code, "help($r);"));
    // $this in the body becomes the call's receiver, $other.
    assertTrue(Files.readString(file).contains("return $r->add($other);"), Files.readString(file));
  }
}
