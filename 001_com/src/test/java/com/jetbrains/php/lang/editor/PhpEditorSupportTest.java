/*
 * Two tests write a PHP file and compare the lines printed by the host's highlight and navbar
 * commands. The third starts the application, opens the folder as a project, and asks the first
 * registered import block range provider for the range in two PSI files.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.lang.imports.ImportBlockRangeProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.HostCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Rainbow highlighting (`highlight`), the navigation bar (`navbar`) and the import block of a PHP file. */
class PhpEditorSupportTest {
  @Test
  void rainbowGivesEachNameOfAFunctionItsOwnColourButNotThis(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("r.php"), "<?php\n/** @param int $a */\nfunction f($a, $b) { $c = $a + $b; return $this; }\n");
    assertEquals(List.of("2:16-2:18 PHP_PARAMETER_RAINBOW_0 \"$a\"", "3:12-3:14 PHP_PARAMETER_RAINBOW_0 \"$a\"",
                         "3:16-3:18 PHP_PARAMETER_RAINBOW_1 \"$b\"", "3:22-3:24 PHP_VAR_RAINBOW_2 \"$c\"",
                         "3:27-3:29 PHP_VAR_RAINBOW_0 \"$a\"", "3:32-3:34 PHP_VAR_RAINBOW_1 \"$b\""),
                 HostCommand.lines("highlight", file.toString()).stream().filter(line -> line.contains("_RAINBOW_")).toList());
  }

  @Test
  void navigationBarFollowsTheStructureIntoClosuresAndAnonymousClasses(@TempDir Path folder) throws Exception {
    String code = "<?php\nclass A {\n  /** doc */\n  function f($p) {\n    $g = function ($x) { return $x; };\n" +
                  "    return new class { function m() {} };\n  }\n}\n";
    Path file = Files.writeString(folder.resolve("n.php"), code);
    // An offset inside the method's doc comment already belongs to the method.
    assertEquals(List.of("n.php > A > f"), navbar(file, code.indexOf("doc")));
    assertEquals(List.of("n.php > A > f > !lambda!"), navbar(file, code.indexOf("return $x")));
    assertEquals(List.of("n.php > A > f > !anonymous.class! > m"), navbar(file, code.indexOf("m()")));
    // At the file's length, past every class, only the file name is left.
    assertEquals(List.of("n.php"), navbar(file, code.length()));
  }

  private static List<String> navbar(Path file, int offset) {
    return HostCommand.lines("navbar", file.toString(), String.valueOf(offset));
  }

  @Test
  void importBlockRunsFromTheFirstToTheLastUseOfTheFirstNamespace(@TempDir Path folder) throws Exception {
    // The second namespace's import, and the file with no import at all, test where the block
    // stops and when there is none.
    Files.writeString(folder.resolve("i.php"), "<?php\nnamespace A;\nuse B\\C;\n\nuse D\\E;\nnamespace F;\nuse G\\H;\n");
    Files.writeString(folder.resolve("none.php"), "<?php\necho 1;\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    ImportBlockRangeProvider provider =
      ExtensionPointName.<ImportBlockRangeProvider>create("com.intellij.importBlockRangeProvider").getExtensionList().get(0);
    PsiFile file = psiFile(project, folder.resolve("i.php"));
    // The blank line between the two imports is part of the block, but the trailing newline is
    // not.
    assertEquals("use B\\C;\n\nuse D\\E;", provider.getImportBlockRange(file).substring(file.getText()));
    assertNull(provider.getImportBlockRange(psiFile(project, folder.resolve("none.php"))));
  }

  private static PsiFile psiFile(Project project, Path path) {
    // The refresh is needed because the files were written outside the virtual file system.
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString()));
  }
}
