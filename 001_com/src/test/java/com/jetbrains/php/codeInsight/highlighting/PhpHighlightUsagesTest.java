/*
 * Checks which ranges highlight-usages marks when the caret is on a keyword. On `use`, it marks
 * the keyword and each use of the alias `S`. On `implements`, it marks the keyword and the method
 * that implements the interface. `usages` writes the text, opens the project, gets a handler at
 * the word's first occurrence and maps each read-usage range back to its substring.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.idea.HighlightStarter;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpHighlightUsagesTest {
  private static final String TEXT = """
    <?php
    namespace App;
    use App\\Shape as S;
    interface Named { function name(): string; }
    class Circle implements Named {
      function name(): string { return "c"; }
      function area() { return 3; }
    }
    function f(): S { return new S(); }
    """;

  /** The texts that highlight usages marks with the caret at the start of the word. */
  private static List<String> usages(Path folder, String word) throws Exception {
    Files.writeString(folder.resolve("a.php"), TEXT);
    PluginTestUtil.startApplication();
    PsiFile file = PsiManager.getInstance(PluginTestUtil.openProject(folder))
      .findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
    // `indexOf` gives the first occurrence, so each word passed in must first appear at the
    // keyword meant.
    HighlightUsagesHandlerBase<?> handler = HighlightStarter.Companion.usagesHandler(file, TEXT.indexOf(word));
    // Only read usages are collected. Slicing `TEXT` works because the file on disk holds exactly
    // that text.
    return handler.getReadUsages().stream().map(range -> range.substring(TEXT)).toList();
  }

  @Test
  void useKeywordMarksTheImportedNamesInItsScope(@TempDir Path folder) throws Exception {
    // The two "S" entries are the return type of `f` and `new S()`.
    assertEquals(List.of("use", "S", "S"), usages(folder, "use "));
  }

  @Test
  void implementsKeywordMarksTheImplementingMethodsOnly(@TempDir Path folder) throws Exception {
    // Only `name` is marked, because it comes from `Named`. `area` belongs to `Circle` alone.
    assertEquals(List.of("implements", "name"), usages(folder, "implements"));
  }
}
