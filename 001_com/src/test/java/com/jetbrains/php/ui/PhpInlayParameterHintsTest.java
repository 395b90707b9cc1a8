/*
 * Checks the parameter-name hints shown at call arguments by writing a PHP file and reading the
 * hints back through the "inlays" host command. Each hint comes back as "line:column text".
 */
package com.jetbrains.php.ui;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpInlayParameterHintsTest {
  @Test
  void literalAndByReferenceArgumentsGetTheirParameterNamesUnlessTheMethodIsExcluded(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    Files.writeString(file, """
      <?php
      function greet($name, $greeting, &$out) {}
      class Box { function add($item) {} function put($key, $value) {} }
      $x = "y";
      greet("Bob", $x, $x);
      greet(greeting: "Hi", name: "Al", out: $x);
      (new Box())->add(1);
      (new Box())->put(1, 2);
      """);
    // a variable argument shows no name, a named by-reference one just "&"; add(*) and (key, value) are excluded by default
    assertEquals(List.of("5:7 name:", "5:18 &out:", "6:35 &"), HostCommand.lines("inlays", file.toString()));
  }
}
