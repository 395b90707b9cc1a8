package com.jetbrains.php.codeInsight;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The gutter marks a function that a .phpstorm.meta.php declaration names (`markers`). */
class PhpMetaDeclarationLineMarkerProviderTest {
  @Test
  void functionsNamedByMetaDeclarationsAreMarked(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve(".phpstorm.meta.php"), """
      <?php
      namespace PHPSTORM_META {
        override(\\Factory::make(0), map(['' => '@']));
        expectedArguments(\\pick(), 0, 'a', 'b');
        exitPoint(\\stop());
      }
      """);
    Path file = Files.writeString(folder.resolve("a.php"), """
      <?php
      class Factory { function make($name) {} }
      function stop() {}
      function other() {}
      function pick($mode) {}
      """);
    assertEquals(List.of("2:26: !meta.declaration.exists!", "3:10: !meta.declaration.exists!", "5:10: !meta.declaration.exists!", "3 markers"),
                 HostCommand.lines("markers", file.toString()));
  }
}
