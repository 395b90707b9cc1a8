/*
 * Checks that an include path outside the project is indexed while its excluded subfolder is not.
 * The static helper, shared with the project view test, writes the library class and the php.xml
 * that names the include and exclude paths.
 */
package com.jetbrains.php.config.library;

import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpIncludePathEntityWorkspaceFileIndexContributorTest {
  /** A project whose .idea/php.xml names the library folder as its include path (less the paths excluded); the library holds Mailer.php. */
  static void projectWithIncludePath(Path folder, Path lib, Path... excluded) throws Exception {
    // The lib folder must already exist, as only .idea is created here. The class is named
    // IncludedMailer although its file is Mailer.php.
    Files.writeString(lib.resolve("Mailer.php"), "<?php\nclass IncludedMailer {}\n");
    Files.createDirectories(folder.resolve(".idea"));
    StringBuilder exclude = new StringBuilder();
    // Each excluded path becomes one path element; for example, lib/tests gives <path
    // value=".../tests"/>. With no excluded paths, exclude_path stays empty.
    for (Path path : excluded) exclude.append("<path value=\"").append(path).append("\"/>");
    Files.writeString(folder.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpIncludePathManager\"><include_path>" +
                                                       "<path value=\"" + lib + "\"/></include_path><exclude_path>" + exclude +
                                                       "</exclude_path></component></project>");
  }

  @Test
  void aClassOfAnIncludePathOutsideTheProjectIsIndexedButNotOneOfAnExcludedPath(@TempDir Path folder, @TempDir Path lib) throws Exception {
    Files.createDirectories(lib.resolve("tests"));
    Files.writeString(lib.resolve("tests/Fixture.php"), "<?php\nclass Fixture {}\n");
    projectWithIncludePath(folder, lib, lib.resolve("tests"));
    Files.writeString(folder.resolve("a.php"), "<?php\nclass Local {}\n");
    String out = HostCommand.output("index", folder.toString());
    // The index lists short names lower-cased, and Fixture from the excluded tests folder is
    // absent.
    assertTrue(out.contains("php.class.shortName: includedmailer, local"), out);
  }
}
