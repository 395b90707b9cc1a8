package com.jetbrains.php.refactoring.rename;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpRenameTest {
  private static final String GREETER = "<?php\nclass Greeter {\n    public function hello() { return 1; }\n}\nfunction make() { return 1; }\nfunction build() { return 2; }\n";
  private static final String USE = "<?php\nfunction useIt() {\n    $g = new Greeter();\n    return $g->hello() + make();\n}\n";

  private static int rename(Path folder, String file, int offset, String newName) throws Exception {
    Files.writeString(folder.resolve("greeter.php"), GREETER);
    Files.writeString(folder.resolve("use.php"), USE);
    return Main.INSTANCE.run(List.of("rename", folder.resolve(file).toString(), String.valueOf(offset), newName));
  }

  @Test
  void renameAtAUsageChangesTheDeclarationAndEveryUsage(@TempDir Path folder) throws Exception {
    assertEquals(0, rename(folder, "use.php", USE.indexOf("Greeter"), "Welcomer"));
    assertEquals(GREETER.replace("Greeter", "Welcomer"), Files.readString(folder.resolve("greeter.php")));
    assertEquals(USE.replace("Greeter", "Welcomer"), Files.readString(folder.resolve("use.php")));
  }

  @Test
  void methodRenameTakesItsOverridesAndTheirCalls(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A { public function hello() {} }\nclass B extends A { public function hello() {} }\nfunction t(B $b) { $b->hello(); }\n";
    Path file = Files.writeString(folder.resolve("a.php"), code);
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
    assertEquals(1, rename(folder, "use.php", USE.indexOf("make"), "build"));
    assertEquals(GREETER, Files.readString(folder.resolve("greeter.php")));
    assertEquals(USE, Files.readString(folder.resolve("use.php")));
  }
}
