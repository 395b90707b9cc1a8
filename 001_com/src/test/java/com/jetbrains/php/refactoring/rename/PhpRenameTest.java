/*
 * Runs the rename refactoring through the command entry point on small PHP sources in a temporary
 * folder, then checks the files it leaves. Each call passes the command, the file, a character
 * offset inside the name and the new name, plus --inplace for the in-place variant. Exit code 0
 * means the rename was made. Exit code 1 means it was refused, and then every file must be
 * unchanged. The cases cover classes, methods, functions, variables, parameters, fields and
 * heredoc tags, renames started at a usage, and name clashes both across files and within one
 * function.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PhpRenameTest {
  /**
   * GREETER declares the class and the two functions make and build, and USE calls Greeter, hello
   * and make, so a rename in one file has usages in the other.
   */
  private static final String GREETER = "<?php\nclass Greeter {\n    public function hello() { return 1; }\n}\nfunction make() { return 1; }\nfunction build() { return 2; }\n";
  private static final String USE = "<?php\nfunction useIt() {\n    $g = new Greeter();\n    return $g->hello() + make();\n}\n";

  /**
   * Both fixtures are written before the command runs, so every rename sees the declaring file and
   * the using file together.
   */
  private static int rename(Path folder, String file, int offset, String newName) throws Exception {
    return Main.INSTANCE.run(List.of("rename", write(folder, file), String.valueOf(offset), newName));
  }

  @Test
  void renameAtAUsageChangesTheDeclarationAndEveryUsage(@TempDir Path folder) throws Exception {
    // The offset points into new Greeter() in use.php, which is a usage, yet the declaration in
    // greeter.php must change too. greeter.php keeps its old file name.
    assertEquals(0, rename(folder, "use.php", USE.indexOf("Greeter"), "Welcomer"));
    assertEquals(GREETER.replace("Greeter", "Welcomer"), Files.readString(folder.resolve("greeter.php")));
    assertEquals(USE.replace("Greeter", "Welcomer"), Files.readString(folder.resolve("use.php")));
  }

  @Test
  void fileWithoutALanguageBesideIsNotWritten(@TempDir Path folder) throws Exception {
    // README.md sits beside the PHP files, and its text must come back exactly as written after a
    // successful method rename.
    Files.writeString(folder.resolve("README.md"), "# Notes\n");
    assertEquals(0, rename(folder, "greeter.php", GREETER.indexOf("hello"), "welcome"));
    assertEquals("# Notes\n", Files.readString(folder.resolve("README.md")));
  }

  @Test
  void methodRenameTakesItsOverridesAndTheirCalls(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A { public function hello() {} }\nclass B extends A { public function hello() {} }\nfunction t(B $b) { $b->hello(); }\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // The first hello is A's. B's override and the call through a B parameter must follow it.
    assertEquals(0, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(code.indexOf("hello")), "greet")));
    assertEquals(code.replace("hello", "greet"), Files.readString(file));
  }

  @Test
  void invalidNameIsRefused(@TempDir Path folder) throws Exception {
    assertEquals(1, rename(folder, "greeter.php", GREETER.indexOf("Greeter"), "1st"));
    assertEquals(GREETER, Files.readString(folder.resolve("greeter.php")));
  }

  @Test
  void nameOfAFunctionDeclaredBesideIsRefused(@TempDir Path folder) throws Exception {
    // build is already declared in greeter.php, so renaming make to it in use.php is refused and
    // neither file changes.
    assertEquals(1, rename(folder, "use.php", USE.indexOf("make"), "build"));
    assertEquals(GREETER, Files.readString(folder.resolve("greeter.php")));
    assertEquals(USE, Files.readString(folder.resolve("use.php")));
  }

  @Test
  void variableRenameToANameTheFunctionUsesIsRefused(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction f() {\n    $a = 1;\n    $b = 2;\n    return $a + $b;\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // $b already lives in f, so renaming $a to b would merge the two variables. The offset is that
    // of the dollar sign of the first $a.
    assertEquals(1, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(code.indexOf("$a")), "b")));
    assertEquals(code, Files.readString(file));
  }

  @Test
  void variableRenameTakesItsUseInADollarBraceString(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction f() {\n    $a = 1;\n    return \"x${a}y\" . $a;\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    assertEquals(0, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(code.indexOf("$a")), "b")));
    // The use inside "x${a}y" has no dollar sign before the name, so it gets its own replacement
    // in the expected text.
    assertEquals(code.replace("$a", "$b").replace("${a}", "${b}"), Files.readString(file));
  }

  @Test
  void inPlaceVariableRenameStaysInItsFunction(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction f() {\n    $count = 1;\n    return $count;\n}\n$count = 5;\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    assertEquals(0, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(code.indexOf("count")), "total", "--inplace")));
    // Worked through: the first replaceFirst turns $count = 1 into $total = 1, and the second
    // turns return $count; into return $total;. The top-level $count = 5; matches neither, so it
    // is kept.
    assertEquals(code.replaceFirst("count", "total").replaceFirst("\\$count;", "\\$total;"), Files.readString(file));
  }

  @Test
  void inPlaceRenameOfAParameterTakesItsNamedArguments(@TempDir Path folder) throws Exception {
    String code = "<?php\nfunction f(int $num) {\n    return $num;\n}\nf(num: 2);\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // The named argument num: at the call carries the parameter's name, so every num in the text
    // changes, the call's included.
    assertEquals(0, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(code.indexOf("num")), "number", "--inplace")));
    assertEquals(code.replace("num", "number"), Files.readString(file));
  }

  @Test
  void inPlaceFieldRenameTakesItsAccesses(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A {\n    private $count = 0;\n    function f() { return $this->count; }\n}\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // The last count in the text is the access $this->count, and the declaration $count must
    // follow it.
    assertEquals(0, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(code.lastIndexOf("count")), "total", "--inplace")));
    assertEquals(code.replace("count", "total"), Files.readString(file));
  }

  @Test
  void heredocTagRenameChangesBothTags(@TempDir Path folder) throws Exception {
    String code = "<?php\n$s = <<<EOT\n  hello\n  EOT;\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
    assertEquals(0, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(code.indexOf("EOT")), "TXT", "--inplace")));
    assertEquals(code.replace("EOT", "TXT"), Files.readString(file));
  }

  @Test
  void classRenameTakesItsFileAndItsInheritors(@TempDir Path folder) throws Exception {
    Path foo = Files.writeString(folder.resolve("Foo.php"), "<?php\nclass Foo {}\n");
    Files.writeString(folder.resolve("FooChild.php"), "<?php\nclass FooChild extends Foo {}\n");
    // Offset 14 falls inside Foo: the opening line takes six characters and "class " six more, so
    // Foo spans offsets 12 to 14.
    assertEquals(0, Main.INSTANCE.run(List.of("rename", foo.toString(), "14", "Bar")));
    assertEquals("<?php\nclass Bar {}\n", Files.readString(folder.resolve("Bar.php")));
    // The child class, whose name begins with Foo, must come out as BarChild in a file renamed to
    // BarChild.php.
    assertEquals("<?php\nclass BarChild extends Bar {}\n", Files.readString(folder.resolve("BarChild.php")));
    assertFalse(Files.exists(foo));
  }

  @Test
  void classRenameChangesTheCallbackStringsThatNameIt(@TempDir Path folder) throws Exception {
    String greeter = "<?php\nnamespace App;\nclass Greeter { public static function hello() {} }\n";
    Path file = Files.writeString(folder.resolve("Greeter.php"), greeter);
    // After the Java escapes, the PHP text holds 'App\Greeter', a fully qualified class name, once
    // in an array callable and once in a Class::method string.
    String main = "<?php\nfunction run(callable $c) {}\nrun(['App\\Greeter', 'hello']);\nrun('App\\Greeter::hello');\n";
    Files.writeString(folder.resolve("main.php"), main);
    // The namespace line holds no Greeter, so the first Greeter in the file is the class
    // declaration.
    assertEquals(0, Main.INSTANCE.run(List.of("rename", file.toString(), String.valueOf(greeter.indexOf("Greeter")), "Welcomer")));
    assertEquals(main.replace("Greeter", "Welcomer"), Files.readString(folder.resolve("main.php")));
  }

  @Test
  void inPlaceClassRenameChangesTheOtherFiles(@TempDir Path folder) throws Exception {
    // The in-place form starts from the usage in use.php and must still rewrite the declaration in
    // greeter.php.
    assertEquals(0, Main.INSTANCE.run(List.of("rename", write(folder, "use.php"), String.valueOf(USE.indexOf("Greeter")), "Welcomer", "--inplace")));
    assertEquals(GREETER.replace("Greeter", "Welcomer"), Files.readString(folder.resolve("greeter.php")));
    assertEquals(USE.replace("Greeter", "Welcomer"), Files.readString(folder.resolve("use.php")));
  }

  /**
   * Rewrites both fixtures from scratch and returns the path of the one named, which is the file
   * the rename starts in.
   */
  private static String write(Path folder, String file) throws Exception {
    Files.writeString(folder.resolve("greeter.php"), GREETER);
    Files.writeString(folder.resolve("use.php"), USE);
    return folder.resolve(file).toString();
  }
}
