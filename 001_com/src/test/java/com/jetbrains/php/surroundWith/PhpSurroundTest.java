/*
 * Tests the surround-with templates, mostly through the IDE's surround command and once through
 * PhpBlockSurrounder directly. The command tests write a file, select a range by start and end
 * offset, and name a template. They then check the exit code and the rewritten file. The direct
 * test opens the project, finds an echo statement in the PSI tree and wraps it in a block.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpSurroundTest {
  private static final String CODE = "<?php\nfunction f($a) {\n    $a = 1;\n    echo $a;\n}\n";

  /**
   * The selection runs from the first occurrence of selected to its end, so selected must occur in
   * CODE. The result is the command's exit code, which these tests expect to be 0 when the file
   * was surrounded and 1 when it was left alone.
   */
  private static int surround(Path file, String selected, String name) throws Exception {
    Files.writeString(file, CODE);
    int start = CODE.indexOf(selected);
    return Main.INSTANCE.run(List.of("surround", file.toString(), String.valueOf(start), String.valueOf(start + selected.length()), name));
  }

  @Test
  void selectedStatementsMoveIntoATryCatch(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    assertEquals(0, surround(file, "$a = 1;\n    echo $a;", "try / catch"));
    String text = Files.readString(file);
    // The regex allows any spacing the formatter picks, and a catch of Exception with or without a
    // leading backslash.
    assertTrue(text.matches("(?s).*try *\\{\\s*\\$a = 1;\\s*echo \\$a;\\s*}\\s*catch *\\( *\\\\?Exception \\$e *\\).*"), text);
  }

  @Test
  void anExpressionGoesIntoAnIfWhoseBodyKeepsOnlyTheCaretsIndent(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("if.php");
    String code = "<?php\nfunction run(array $rows, bool $ready): void\n{\n    $ready\n}\n";
    Files.writeString(file, code);
    int start = code.indexOf("$ready\n");
    // The range covers the six characters of $ready and stops before the newline after it.
    assertEquals(0, Main.INSTANCE.run(List.of("surround", file.toString(), String.valueOf(start), String.valueOf(start + 6), "if (expr)")));
    // The if keeps the expression's four-space indent, and the empty body line gets eight spaces,
    // one level deeper.
    assertEquals("<?php\nfunction run(array $rows, bool $ready): void\n{\n    if ($ready) {\n        \n    }\n}\n", Files.readString(file));
  }

  @Test
  void aSelectionEndingInsideAStatementIsNotSurrounded(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    // The selection ends after echo, inside the second statement, so the command returns 1 and the
    // file still equals CODE.
    assertEquals(1, surround(file, "$a = 1;\n    echo", "try / catch"));
    assertEquals(CODE, Files.readString(file));
  }

  @Test
  void aStatementBodyWithoutBracesGetsABlock(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), "<?php\nif ($a) echo 1;\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
    PsiElement echo = PsiTreeUtil.findChildOfType(file, PhpEchoStatement.class);

    // The echo is the unbraced body of the if; the surrounder wraps it in a block in place, which
    // the file's PSI text then shows.
    new PhpBlockSurrounder().surroundElements(project, new PsiElement[]{echo});

    assertEquals("<?php\nif ($a) {echo 1;\n}\n", file.getText());
  }
}
