/*
 * Checks that the project view lists an include path under External Libraries, as a PHP node
 * holding the library folder and its Mailer.php.
 */
package com.jetbrains.php.config.library;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpExternalLibrariesNodePatcherTest {
  @Test
  void anIncludePathIsShownUnderThePhpNodeOfExternalLibraries(@TempDir Path folder, @TempDir Path lib) throws Exception {
    PhpIncludePathEntityWorkspaceFileIndexContributorTest.projectWithIncludePath(folder, lib);
    List<String> lines = HostCommand.lines("projectView", folder.toString());
    // If External Libraries is missing, indexOf gives -1 and the whole output is compared. subList
    // runs to the end, so any further line fails the check.
    int external = lines.indexOf("External Libraries");
    assertEquals(List.of("  PHP", "    " + lib.getFileName(), "      Mailer.php"), lines.subList(external + 1, lines.size()), lines.toString());
  }
}
