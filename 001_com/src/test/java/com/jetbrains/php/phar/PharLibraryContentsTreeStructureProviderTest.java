package com.jetbrains.php.phar;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PharLibraryContentsTreeStructureProviderTest {
  @Test
  void aPharInTheProjectTreeIsBrowsedAsAFolder(@TempDir Path folder) throws Exception {
    PharSearcherTest.toolsPhar(folder);
    // Each tree level is indented two more spaces; src is listed but not expanded, so a.php is
    // absent.
    List<String> lines = HostCommand.lines("projectView", folder.toString(), "3");
    // the archive's node holds its entries (".phar" is the stub and signature PHP wrote into it)
    assertEquals(List.of(folder.getFileName().toString(), "  tools.phar", "    .phar", "    src", "External Libraries"), lines);
  }
}
