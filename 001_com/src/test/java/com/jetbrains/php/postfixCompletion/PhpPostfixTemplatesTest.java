/*
 * Checks PHP postfix templates in two ways. Three tests run the postfix command through Main on a
 * file written to a temporary folder, then compare the exit code and the file's text afterwards.
 * One test builds a user template through the provider's external read and write and expands it in
 * an editor of an opened project. Every case places the caret right after the statement `$x`
 * inside function f.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.idea.Main;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpPostfixTemplatesTest {
  /**
   * The first `$x\n` in CODE is the statement inside f, because the parameter's `$x` is followed
   * by `)`. It starts at offset 27, so the caret offset used below is 29, just before that line's
   * newline.
   */
  private static final String CODE = "<?php\nfunction f($x) {\n    $x\n}\n";

  /** Runs `postfix` with the caret after `$x` and gives the file's text afterwards. */
  private static String expand(Path folder, String key, int exitCode) throws Exception {
    Path file = folder.resolve("a.php");
    Files.writeString(file, CODE);
    // The command gets the file, the caret offset as a decimal string and the template key, and
    // its exit code must equal the one the caller passes.
    assertEquals(exitCode, Main.INSTANCE.run(List.of("postfix", file.toString(), String.valueOf(CODE.indexOf("$x\n") + 2), key)));
    return Files.readString(file);
  }

  @Test
  void ifSurroundsTheExpressionWithAnIfStatement(@TempDir Path folder) throws Exception {
    assertEquals("<?php\nfunction f($x) {\n    if ($x) {\n\n}\n}\n", expand(folder, "if", 0));
  }

  @Test
  void echoPrintsTheExpression(@TempDir Path folder) throws Exception {
    assertEquals("<?php\nfunction f($x) {\n    echo $x;\n}\n", expand(folder, "echo", 0));
  }

  @Test
  void issetTakesNoCall(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.php");
    Files.writeString(file, "<?php\nf()\n");
    // In `<?php\nf()\n` offset 9 falls just after `f()`. On that call the command is expected to
    // end with 1 and leave the file as written.
    assertEquals(1, Main.INSTANCE.run(List.of("postfix", file.toString(), "9", "isset")));
    assertEquals("<?php\nf()\n", Files.readString(file));
  }

  @Test
  void aUserTemplateReadFromTheSettingsExpandsWithTheExpression(@TempDir Path folder) throws Exception {
    PhpPostfixTemplateProvider provider = new PhpPostfixTemplateProvider();
    Element stored = new Element("template").addContent(new Element("template").setAttribute("text", "strlen($EXPR$)$END$"));
    // The template is read, written into a fresh element and read again, so the expansion below
    // uses what came through one write and read.
    PostfixTemplate template = provider.readExternalTemplate("len", ".len", stored);
    Element written = new Element("template");
    provider.writeExternalTemplate(template, written);
    template = provider.readExternalTemplate("len", ".len", written);

    Files.writeString(folder.resolve("a.php"), CODE);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
    Editor editor = new EditorImpl(PsiDocumentManager.getInstance(project).getDocument(file), project);
    int offset = CODE.indexOf("$x\n") + 2;
    editor.getCaretModel().moveToOffset(offset);
    // findElementAt(28) gives the leaf of `$x`, one position before the caret. In the expected
    // text $EXPR$ becomes `$x` and $END$ leaves no text behind.
    template.expand(file.findElementAt(offset - 1), editor);
    assertEquals("<?php\nfunction f($x) {\n    strlen($x)\n}\n", editor.getDocument().getText());
  }
}
