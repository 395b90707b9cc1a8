package com.jetbrains.php.phar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PharSearcherTest {
  /** tools.phar in the folder, holding src/a.php with class PharTool, written by php (the test is skipped without php). */
  static Path toolsPhar(Path folder) throws Exception {
    // assumeTrue ends the calling test as skipped, not failed, when php is missing.
    assumeTrue(PhpScriptRunConfigurationTest.onPath("php"), "php is not installed");
    Path phar = folder.resolve("tools.phar");
    // php's Phar class writes a single entry, src/a.php; writing needs phar.readonly=0, and the
    // archive path arrives as $argv[1].
    Process php = new ProcessBuilder("php", "-d", "phar.readonly=0", "-r", "$p = new Phar($argv[1]); $p['src/a.php'] = '<?php class PharTool {}';",
                                     phar.toString()).inheritIO().start();
    assertEquals(0, php.waitFor());
    return phar;
  }

  @Test
  void usagesOfALocalPharAreTheReferencesToItsRootInThePharFileSystem(@TempDir Path folder) throws Exception {
    Path phar = toolsPhar(folder);
    Files.writeString(folder.resolve("index.php"), "<?php\ninclude 'phar://tools.phar/src/a.php';\n$name = 'tools.phar';\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile pharFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(phar.toString()));

    // the include's "tools.phar" resolves to the archive's root folder, which the searcher asks for; the plain string is no reference
    List<String> usages = ReferencesSearch.search(pharFile).findAll().stream()
      .map((PsiReference reference) -> reference.getRangeInElement().substring(reference.getElement().getText()) + " in " + reference.getElement().getText())
      .toList();
    assertEquals(List.of("tools.phar in include 'phar://tools.phar/src/a.php'"), usages);
  }
}
