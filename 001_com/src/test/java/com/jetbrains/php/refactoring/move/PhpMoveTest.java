package com.jetbrains.php.refactoring.move;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpMoveTest {
  private static final String GREETER = "<?php\n\nclass Greeter\n{\n    public function hello(): string { return \"hi\"; }\n}\n";
  private static final String USE = "<?php\n\nfunction useIt() {\n    return (new Greeter())->hello();\n}\n";

  private static Path project(Path folder, String greeter) throws Exception {
    Files.createDirectories(folder.resolve("src/Models"));
    Files.writeString(folder.resolve("src/Models/Existing.php"), "<?php\nnamespace App\\Models;\n\nclass Existing {}\n");
    Files.writeString(folder.resolve("use.php"), USE);
    return Files.writeString(folder.resolve("Greeter.php"), greeter);
  }

  @Test
  void classFileMovedToAFolderTakesTheFoldersNamespaceAndItsUsagesImportIt(@TempDir Path folder) throws Exception {
    Path greeter = project(folder, GREETER);
    assertEquals(0, Main.INSTANCE.run(List.of("move", greeter.toString(), String.valueOf(GREETER.indexOf("Greeter")), "src/Models")));
    assertFalse(Files.exists(greeter));
    assertEquals(GREETER.replace("class Greeter", "namespace App\\Models;\nclass Greeter"), Files.readString(folder.resolve("src/Models/Greeter.php")));
    assertTrue(Files.readString(folder.resolve("use.php")).startsWith("<?php\n\nuse App\\Models\\Greeter;"));
  }

  @Test
  void classSharingItsFileIsNotMovedAsAFile(@TempDir Path folder) throws Exception {
    String twoClasses = GREETER + "\nclass Other {}\n";
    Path greeter = project(folder, twoClasses);
    assertEquals(1, Main.INSTANCE.run(List.of("move", greeter.toString(), String.valueOf(twoClasses.indexOf("Greeter")), "src/Models")));
    assertEquals(twoClasses, Files.readString(greeter));
    assertEquals(USE, Files.readString(folder.resolve("use.php")));
  }

  @Test
  void namespaceNotMatchingItsPsrFolderIsReported(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("composer.json"), "{\"autoload\":{\"psr-4\":{\"App\\\\\":\"src/\"}}}");
    Files.createDirectories(folder.resolve("src/Models"));
    Files.writeString(folder.resolve("src/Models/Thing.php"), "<?php\nnamespace App\\Wrong;\n\nclass Thing {}\n");
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      assertEquals(0, Main.INSTANCE.run(List.of("inspect", folder.toString())));
    }
    finally {
      System.setOut(stdout);
    }
    assertTrue(out.toString().contains("Thing.php:2: [PhpIllegalPsrClassPathInspection]"), out.toString());
  }
}
