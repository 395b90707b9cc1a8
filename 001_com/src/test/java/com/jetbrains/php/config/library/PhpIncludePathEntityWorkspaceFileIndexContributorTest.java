package com.jetbrains.php.config.library;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpIncludePathEntityWorkspaceFileIndexContributorTest {
  @Test
  void aClassOfAnIncludePathOutsideTheProjectIsIndexed(@TempDir Path folder, @TempDir Path lib) throws Exception {
    Files.writeString(lib.resolve("Mailer.php"), "<?php\nclass IncludedMailer {}\n");
    Files.createDirectories(folder.resolve(".idea"));
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpIncludePathManager\"><include_path>" +
                                                       "<path value=\"" + lib + "\"/></include_path></component></project>");
    Files.writeString(folder.resolve("a.php"), "<?php\nclass Local {}\n");
    String out = HostCommand.output("index", folder.toString());
    assertTrue(out.contains("php.class.shortName: includedmailer, local"), out);
  }
}
