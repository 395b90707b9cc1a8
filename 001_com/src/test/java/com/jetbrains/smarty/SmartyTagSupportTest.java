/*
 * Checks the tag-level Smarty extensions on a single template written into a temporary project.
 * They are the element manipulator for tag values, renaming an included template through the
 * "rename" host command, the language injection support with id "smarty", and the context test of
 * the Smarty Emmet generator.
 */
package com.jetbrains.smarty;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.generators.XmlZenCodingGeneratorImpl;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.HostCommand;
import com.jetbrains.smarty.lang.psi.SmartyTag;
import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartyTagSupportTest {
  /**
   * Always writes page.tpl, so each test gets its own temporary folder.
   */
  private static PsiFile open(Path folder, String text) throws Exception {
    Path path = Files.writeString(folder.resolve("page.tpl"), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
  }

  @Test
  void registeredManipulatorReplacesTheTagsStringValueUnlessTheValueIsNoLiteral(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "{include file=\"a.tpl\" assign=\"x\"}");
    SmartyTag tag = PsiTreeUtil.findChildOfType(file, SmartyTag.class);
    // PSI changes need a write command. The range passed is only (0, 1), yet the expected text has
    // the whole file value replaced and assign left alone.
    WriteCommandAction.runWriteCommandAction(file.getProject(), () -> ElementManipulators.handleContentChange(tag, new TextRange(0, 1), "b.tpl"));
    assertEquals("{include file=\"b.tpl\" assign=\"x\"}", file.getText());
    // a value with a quote makes no literal: the tag stays as it is
    WriteCommandAction.runWriteCommandAction(file.getProject(), () -> ElementManipulators.handleContentChange(tag, new TextRange(0, 1), "c\".tpl"));
    assertEquals("{include file=\"b.tpl\" assign=\"x\"}", file.getText());
  }

  @Test
  void renamingAnIncludedTemplateChangesTheIncludeThroughTheManipulator(@TempDir Path folder) throws Exception {
    Path page = Files.writeString(folder.resolve("page.tpl"), "{include file=\"b.tpl\"}\n");
    Files.writeString(folder.resolve("b.tpl"), "hello\n");
    // Offset 17 falls inside "b.tpl", past the opening quote at 14; the rename must change both
    // the include and the file name on disk.
    HostCommand.output("rename", page.toString(), "17", "c.tpl");
    assertEquals("{include file=\"c.tpl\"}\n", Files.readString(page));
    assertTrue(Files.exists(folder.resolve("c.tpl")));
  }

  @Test
  void injectionSupportTakesSmartyTagsForTheDefaultInjector(@TempDir Path folder) throws Exception {
    SmartyTag tag = PsiTreeUtil.findChildOfType(open(folder, "{include file=\"a.tpl\"}"), SmartyTag.class);
    // The support registered with id "smarty"; the cast assumes it extends
    // AbstractLanguageInjectionSupport.
    AbstractLanguageInjectionSupport support = (AbstractLanguageInjectionSupport)InjectorUtils.findInjectionSupport("smarty");
    assertTrue(support.isApplicableTo(tag) && support.useDefaultInjector(tag));
  }

  @Test
  void emmetExpandsOnlyJustAfterATagEnds(@TempDir Path folder) throws Exception {
    PsiFile file = open(folder, "{if $a}x{/if}");
    // Picks the generator whose class name contains "Smarty" among those registered for the XML
    // Emmet point.
    XmlZenCodingGeneratorImpl generator = ExtensionPointName.<XmlZenCodingGeneratorImpl>create("com.intellij.xmlZenCodingGenerator")
      .getExtensionList().stream().filter(g -> g.getClass().getName().contains("Smarty")).findFirst().orElseThrow();
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(file.getProject()).getDocument(file), file.getProject(), EditorKind.MAIN_EDITOR);
    // Offset 7 is just past the "}" of "{if $a}", where expansion applies; offset 3 is inside that
    // tag, where it does not.
    editor.getCaretModel().moveToOffset(7);
    assertTrue(generator.isMyContext(new CustomTemplateCallback(editor, file), false));
    editor.getCaretModel().moveToOffset(3);
    assertFalse(generator.isMyContext(new CustomTemplateCallback(editor, file), false));
  }
}
