/*
 * Gathers the ignored ranges of every registered diff ignored-range provider for a short PHP text,
 * then compares the text each range covers, in order.
 */
package com.jetbrains.php.lang.diff;

import com.intellij.diff.lang.LangDiffIgnoredRangeProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.PhpLanguage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpDiffIgnoredRangeProviderTest {
  @Test
  void diffIgnoresTheImportsAndTheWhitespaceButNotATraitUse(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    // Both "use" lines are spelled alike, but the first imports a name and the second pulls a
    // trait into a class.
    String text = "<?php\nuse A\\B;\nclass C { use T; }\n";
    List<String> ignored = new ArrayList<>();
    for (LangDiffIgnoredRangeProvider provider :
      ExtensionPointName.<LangDiffIgnoredRangeProvider>create("com.intellij.diff.lang.DiffIgnoredRangeProvider").getExtensionList()) {
      for (TextRange range : provider.getIgnoredRanges(project, text, PhpLanguage.INSTANCE)) ignored.add(range.substring(text));
    }
    // The ignored ranges are the newline after "<?php", the whole import, the next newline, the
    // five single spaces in "class C { use T; }" and the last newline; "use T;" itself stays
    // compared.
    assertEquals(List.of("\n", "use A\\B;", "\n", " ", " ", " ", " ", " ", "\n"), ignored);
  }
}
