/*
 * Runs safe delete through the command entry point on a class in a.php and checks the file. An
 * unused class goes together with its doc comment, while a used one is refused with exit code 1
 * and left as written.
 */
package com.jetbrains.php.refactoring.safeDelete;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpSafeDeleteTest {
  private static int safeDelete(Path folder, String code, String name) throws Exception {
    Path file = Files.writeString(folder.resolve("a.php"), code);
    // The offset is that of "class " plus six, which is the first letter of the class name.
    return Main.INSTANCE.run(List.of("safeDelete", file.toString(), String.valueOf(code.indexOf("class " + name) + 6)));
  }

  @Test
  void unusedClassGoesWithItsDocComment(@TempDir Path folder) throws Exception {
    assertEquals(0, safeDelete(folder, "<?php\nclass Used {}\n/** Not used. */\nclass Unused { public function f() {} }\nnew Used();\n", "Unused"));
    assertEquals("<?php\nclass Used {}\nnew Used();\n", Files.readString(folder.resolve("a.php")));
  }

  @Test
  void usedClassStays(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass Used {}\nnew Used();\n";
    assertEquals(1, safeDelete(folder, code, "Used"));
    assertEquals(code, Files.readString(folder.resolve("a.php")));
  }
}
