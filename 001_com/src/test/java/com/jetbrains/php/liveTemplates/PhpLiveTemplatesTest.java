/*
 * Writes a one-file PHP project into a temp folder, starts the application and opens the project,
 * then asks the registered PHP live template context types and the phpClassName macro about
 * offsets in that text. Offsets come from indexOf on the same TEXT that was written to disk, so
 * they point into the opened file.
 */
package com.jetbrains.php.liveTemplates;

import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpLiveTemplatesTest {
  /**
   * The test offsets come from indexOf("hi") and indexOf("echo"), so each must occur only where
   * the tests expect it.
   */
  private static final String TEXT = "<?php\nclass Greeter {\n  function f() {\n    echo 'hi';\n    \n  }\n}\n";

  private static PsiFile open(Path folder) throws Exception {
    Files.writeString(folder.resolve("a.php"), TEXT);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString()));
  }

  /** The registered PHP contexts (their simple class names) that apply at the offset. */
  private static List<String> contexts(PsiFile file, int offset) {
    // Only PhpTemplateContextType extensions are counted, and their names are sorted so the order
    // they were registered in does not matter.
    return ExtensionPointName.<TemplateContextType>create("com.intellij.liveTemplateContext").getExtensionList().stream()
      .filter(type -> type instanceof PhpTemplateContextType && type.isInContext(file, offset))
      .map(type -> type.getClass().getSimpleName()).sorted().toList();
  }

  @Test
  void contextsTellStatementsAndStringsApart(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder);
    // Inside the 'hi' literal the code and string contexts apply, but the statement contexts do
    // not.
    assertEquals(List.of("PhpCodeTemplateContextType", "PhpStringLiteralTemplateContextType"), contexts(file, TEXT.indexOf("hi")));
    assertEquals(List.of("PhpCodeTemplateContextType", "PhpStatementInsideMethodTemplateContextType", "PhpStatementTemplateContextType"),
                 contexts(file, TEXT.indexOf("echo")));
  }

  @Test
  void classNameMacroNamesTheClassAroundTheTemplate(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder);
    // A real editor over the file's document, for the macro to read through the context.
    Editor editor = new EditorImpl(PsiDocumentManager.getInstance(file.getProject()).getDocument(file), file.getProject());
    // Only the project, the editor and the start offset are given; the offset is on `echo` inside
    // method f of Greeter.
    ExpressionContext context = new ExpressionContext() {
      @Override public Project getProject() { return file.getProject(); }
      @Override public Editor getEditor() { return editor; }
      @Override public int getStartOffset() { return TEXT.indexOf("echo"); }
    };
    Macro macro = ExtensionPointName.<Macro>create("com.intellij.liveTemplateMacro").getExtensionList().stream()
      .filter(m -> m.getName().equals("phpClassName")).findFirst().orElseThrow();
    // The macro is called with no arguments, and its result printed as a string is the enclosing
    // class's name.
    assertEquals("Greeter", macro.calculateResult(new com.intellij.codeInsight.template.Expression[0], context).toString());
  }
}
