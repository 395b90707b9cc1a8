/*
 * Runs the copy command through Main, then checks both the new file and the untouched source.
 */
package com.jetbrains.php.refactoring.copy;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpCopyClassTest {
  @Test
  void copiedClassTakesItsNewNameAndTheFoldersNamespaceAndTheOriginalStays(@TempDir Path folder) throws Exception {
    String code = "<?php\nnamespace App;\n\nclass Greeter\n{\n    public function make(): Greeter { return new Greeter(); }\n}\n";
    Path file = Files.writeString(folder.resolve("Greeter.php"), code);
    Files.createDirectories(folder.resolve("src/Models"));
    // Existing.php gives src/Models its namespace App\Models, which the copy is expected to take.
    Files.writeString(folder.resolve("src/Models/Existing.php"), "<?php\nnamespace App\\Models;\n\nclass Existing {}\n");
    // The arguments are the source file, the target folder relative to the project and the new
    // class name; 0 means the copy was made.
    assertEquals(0, Main.INSTANCE.run(List.of("copy", file.toString(), "src/Models", "Welcomer")));
    // Every Greeter, in the declaration, the return type and the new expression, becomes Welcomer.
    assertEquals(code.replace("namespace App;", "namespace App\\Models;").replace("Greeter", "Welcomer"),
                 Files.readString(folder.resolve("src/Models/Welcomer.php")));
    assertEquals(code, Files.readString(file));
  }
}
