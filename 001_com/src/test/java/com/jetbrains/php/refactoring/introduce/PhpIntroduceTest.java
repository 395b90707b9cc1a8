/*
 * Runs the introduce command through Main on a selection and checks the file's text for a
 * variable, a parameter, a constant and a field, and once follows it with the surround command.
 * The selection covers the first occurrence of the given text. An optional kind argument names
 * what to introduce; without it, the results are variables.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpIntroduceTest {
  /**
   * `10` first occurs in `$w * 10`, the value that each test of CALC introduces.
   */
  private static final String CALC = "<?php\nclass Calc {\n    public function area($w) {\n        return $w * 10;\n    }\n}\nfunction run(Calc $c) { return $c->area(2); }\n";

  /** Introduces the selected text (its first occurrence) and gives the file's new text. */
  private static String introduce(Path folder, String code, String selected, String... kind) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), code);
    int start = code.indexOf(selected);
    // The arguments are the file and the selection's start and end offsets, followed by the kind
    // if one is given.
    List<String> args = new ArrayList<>(List.of("introduce", file.toString(), String.valueOf(start), String.valueOf(start + selected.length())));
    args.addAll(List.of(kind));
    assertEquals(0, Main.INSTANCE.run(args));
    return Files.readString(file);
  }

  @Test
  void variableTakesTheSelectedOccurrenceOnly(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction area($w, $h) {\n    echo $w * $h + 1;\n    return $w * $h;\n}\n";
    // Only the echo's copy of $w * $h is replaced, even though the return holds the same
    // expression.
    assertEquals("<?php\nfunction area($w, $h) {\n    $int = $w * $h;\n    echo $int + 1;\n    return $w * $h;\n}\n",
                 introduce(folder, code, "$w * $h"));
  }

  @Test
  void parameterIsAddedAndEveryCallPassesTheValue(@TempDir Path folder) throws Exception {
    // The call area(2) now passes the body's former value, 10, as the new argument.
    assertEquals(CALC.replace("area($w)", "area($w, $int)").replace("$w * 10", "$w * $int").replace("area(2)", "area(2, 10)"),
                 introduce(folder, CALC, "10", "parameter"));
  }

  @Test
  void constantAndFieldOfTheClass(@TempDir Path folder) throws Exception {
    // Each introduce writes CALC again, so the field case starts from the unchanged class.
    assertEquals(CALC.replace("    public function", "    const int CONSTANT = 10;\n\n    public function").replace("$w * 10", "$w * self::CONSTANT"),
                 introduce(folder, CALC, "10", "constant"));
    assertEquals(CALC.replace("    public function", "    private $int = 10;\n\n    public function").replace("$w * 10", "$w * $this->int"),
                 introduce(folder, CALC, "10", "field"));
  }

  @Test
  void fieldOfANegatedVariableIsSetInTheMethodNotInItsDeclaration(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass Calc {\n    public function area($w) {\n        return -$w * 10;\n    }\n}\n";
    // The value depends on $w, so the field is declared without a default and assigned in the
    // method before its use.
    assertEquals("<?php\nclass Calc {\n    private $float;\n\n    public function area($w) {\n        $this->float = -$w;\n" +
                 "        return $this->float * 10;\n    }\n}\n", introduce(folder, code, "-$w", "field"));
  }

  @Test
  void insertedCodeIsLaidOutAndTheLinesAroundStayAsWritten(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction total(array $items) {\n    $tax  =  1.19;\n    return array_sum($items) * $tax;\n}\n";
    // The double spaces on the $tax line survive the introduce.
    String introduced = introduce(folder, code, "array_sum($items)");
    assertEquals(code.replace("    return array_sum($items)", "    $arraySum = array_sum($items);\n    return $arraySum"), introduced);
    int start = introduced.indexOf("$arraySum =");
    // The selection ends just after `$tax;` in the return, so it spans the new assignment and the
    // return.
    int end = introduced.indexOf("$tax;\n}") + "$tax;".length();
    assertEquals(0, Main.INSTANCE.run(List.of("surround", folder.resolve("a.php").toString(), String.valueOf(start), String.valueOf(end), "try / catch")));
    // The try block's lines move one level in; the lines around it keep their text.
    assertEquals("<?php\nfunction total(array $items) {\n    $tax  =  1.19;\n    try {\n        $arraySum = array_sum($items);\n" +
                 "        return $arraySum * $tax;\n    } catch (Exception $e) {\n        \n    }\n}\n", Files.readString(folder.resolve("a.php")));
  }

  @Test
  void variableInAPropertyDefaultIsRefused(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A {\n    private $a = 1 + 2;\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // The selection is `1 + 2`, five characters inside a property default; the command ends with 1
    // and the file stays as it was.
    assertEquals(1, Main.INSTANCE.run(List.of("introduce", file.toString(), String.valueOf(code.indexOf("1 + 2")), String.valueOf(code.indexOf("1 + 2") + 5))));
    assertEquals(code, Files.readString(file));
  }
}
