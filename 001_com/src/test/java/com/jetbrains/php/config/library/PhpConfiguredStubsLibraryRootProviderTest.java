/*
 * Checks that the stubs folder named by default_stubs_path in .idea/php.xml is used. a.php
 * redeclares strlen, which the stubs' Core.php declares, and the inspect command run on the
 * project must report a redeclaration of a standard function.
 */
package com.jetbrains.php.config.library;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpConfiguredStubsLibraryRootProviderTest {
  @Test
  void aStandardFunctionOfTheConfiguredStubsFolderIsReportedRedeclared(@TempDir Path folder, @TempDir Path stubs) throws Exception {
    Files.createDirectories(stubs.resolve("Core"));
    Files.writeString(stubs.resolve("Core/Core.php"), "<?php\nfunction strlen(string $string): int {}\n");
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"),
                      "<project version=\"4\"><component name=\"PhpRuntimeConfiguration\" default_stubs_path=\"" + stubs + "\"/></project>");
    Files.writeString(folder.resolve("a.php"), "<?php\nfunction strlen($s) { return 0; }\n");
    String out = HostCommand.output("inspect", folder.toString());
    // The 2 is the position of the strlen declaration in a.php, right after the <?php opener.
    assertTrue(out.contains("a.php:2: [PhpRedeclarationStdlibFunctionInspection]"), out);
  }
}
