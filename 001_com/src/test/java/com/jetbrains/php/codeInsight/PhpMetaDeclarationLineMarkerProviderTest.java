/*
 * Checks the gutter markers on functions that a meta file names. The meta file's override,
 * expectedArguments and exitPoint declarations refer to `Factory::make`, `pick` and `stop`, while
 * a.php also declares an unnamed `other`. The "markers" command run through `HostCommand` prints
 * one line per marker as line:column and message key, then the count.
 */
package com.jetbrains.php.codeInsight;

import com.jetbrains.php.HostCommand;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpPBMetaBuilderNew;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The gutter marks a function that a meta file's declaration names (`markers`). */
class PhpMetaDeclarationLineMarkerProviderTest {
  @Test
  void functionsNamedByMetaDeclarationsAreMarked(@TempDir Path folder) throws Exception {
    // The file name comes from `PHPSTORM_META_PHP`, and the namespace is `META_NAMESPACE_NAME`
    // passed through `toName` and substituted into %s.
    Files.writeString(folder.resolve(PhpParameterBasedTypeProvider.PHPSTORM_META_PHP), """
      <?php
      namespace %s {
        override(\\Factory::make(0), map(['' => '@']));
        expectedArguments(\\pick(), 0, 'a', 'b');
        exitPoint(\\stop());
      }
      """.formatted(PhpLangUtil.toName(PhpPBMetaBuilderNew.META_NAMESPACE_NAME)));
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
