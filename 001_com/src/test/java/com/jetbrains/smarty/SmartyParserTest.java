/*
 * Checks Smarty template support from parsing up to editor behaviour. Some tests open a template
 * in a temporary project and inspect its PSI: tags, include file names, how loop and config
 * variables resolve, and error elements. Others run a host command through HostCommand.lines on a
 * written file and compare the printed lines; these cover folding, the structure view and
 * completion. The typing test drives the registered typed-handler delegates on an EditorImpl the
 * test builds itself, and falls back to plain insertion when no delegate stops the keystroke.
 */
package com.jetbrains.smarty;

import com.jetbrains.php.HostCommand;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.smarty.lang.SmartyIncludeTag;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyConfigReference;
import com.jetbrains.smarty.lang.psi.SmartyLoopVariable;
import com.jetbrains.smarty.lang.psi.SmartyReference;
import com.jetbrains.smarty.lang.psi.SmartyTag;
import com.jetbrains.smarty.lang.psi.SmartyConfigVariable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartyParserTest {
  /**
   * Looks the file up by its path string; otherwise the same as the open helpers of the other
   * Smarty tests.
   */
  private static PsiFile open(Path folder, String name, String text) throws Exception {
    Files.writeString(folder.resolve(name), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve(name).toString()));
  }

  @Test
  void templateParsesIntoTagsAttributesAndReferences(@TempDir Path folder) throws Exception {
    // Holds a top-level variable title and, in the admin section, role; the test later expects
    // #title# to reach the top-level value.
    Files.writeString(folder.resolve("site.conf"), "title = Welcome\n[admin]\nrole = root\n");
    PsiFile file = open(folder, "page.tpl", """
      {config_load file="site.conf"}
      <h1>{#title#}</h1>
      {include file="header.tpl"}
      {foreach $items as $item}<li>{$item}</li>{/foreach}
      """);
    SmartyFile smarty = assertInstanceOf(SmartyFile.class, file);
    // The tree's text must equal the file text, so the parser keeps every character.
    assertEquals(file.getText(), smarty.getNode().getText());
    assertTrue(PsiTreeUtil.findChildrenOfType(smarty, PsiErrorElement.class).isEmpty());

    // Tags whose name is empty are left out, and the expected list holds only the three tag names
    // in document order.
    List<String> tags = PsiTreeUtil.findChildrenOfType(smarty, SmartyTag.class).stream().map(SmartyTag::getName)
      .filter(name -> !name.isEmpty()).toList();
    assertEquals(List.of("config_load", "include", "foreach"), tags);
    assertEquals("header.tpl", PsiTreeUtil.findChildOfType(smarty, SmartyIncludeTag.class).getFileName());

    // the loop's $item resolves to the variable the foreach defines
    SmartyLoopVariable item = PsiTreeUtil.findChildOfType(smarty, SmartyLoopVariable.class);
    assertEquals("item", item.getName());
    // $items in the foreach tag comes before $item, so the first reference after the loop
    // variable's offset is the $item inside li.
    SmartyReference use = PsiTreeUtil.findChildrenOfType(smarty, SmartyReference.class).stream()
      .filter(r -> r.getTextOffset() > item.getTextOffset()).findFirst().orElseThrow();
    assertEquals(item, use.resolve());

    // #title# resolves to the variable of the config file loaded (outside any section)
    SmartyConfigVariable title = assertInstanceOf(SmartyConfigVariable.class, PsiTreeUtil.findChildOfType(smarty, SmartyConfigReference.class).resolve());
    assertEquals("Welcome", title.getValue());
  }

  @Test
  void blockBodiesAndLongCommentsFold(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("fold.tpl"), "{if $a}\n  yes\n{/if}{* one\ntwo\nthree *}{if $b}x{/if}");
    // the {if $b} body is one character: too short to fold
    assertEquals(List.of("1:8-3:1 ...", "3:6-5:9 {* one...*}"), run("fold", file.toString()));
  }

  @Test
  void structureShowsTheFunctionTagsNested(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("page.tpl"),
                                  "{if $a}{foreach $items as $item}{$item}{/foreach}{/if}\n{include file=\"x.tpl\"}\n");
    // Two spaces per nesting level; the output tag and the end tags do not appear as entries.
    assertEquals(List.of("page.tpl", "  if", "    foreach", "  include"), run("structure", file.toString()));
  }

  @Test
  void functionNamesAreCompletedAfterTheTagStart(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("complete.tpl"), "<p>{incl}</p>\n");
    // Offset 8 is the "}" right after "incl", so the caret stands at the end of the typed prefix.
    assertEquals(List.of("include"), run("complete", file.toString(), "8"));
  }

  /** The lines a host command printed after the project was opened. */
  private static List<String> run(String... args) throws Exception {
    return HostCommand.lines(args);
  }

  @Test
  void typingTheDelimiterThatOpensABlockAddsItsEndTag(@TempDir Path folder) throws Exception {
    // Typing "}" at the end of the first line completes the foreach tag, and its end tag follows.
    assertEquals("{foreach $items as $item}{/foreach}\n", type(folder, "{foreach $items as $item\n", '}'));
    // a tag that needs no end tag, and a block already closed, get none
    assertEquals("{include file=\"a.tpl\"}\n", type(folder, "{include file=\"a.tpl\"\n", '}'));
    assertEquals("{if $a}{/if}\n", type(folder, "{if $a}{/if\n", '}'));
  }

  /** Types the character at the end of the text's first line as the editor does: the registered delegates first. */
  private static String type(Path folder, String text, char c) throws Exception {
    // The name carries the text's hash, so the three calls of one test write three differently
    // named files into the same folder.
    PsiFile file = open(folder, "typed" + text.hashCode() + ".tpl", text);
    Project project = file.getProject();
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    EditorImpl editor = new EditorImpl(document, project);
    editor.setHighlighter(new SmartyHighlighter(project, file.getVirtualFile(), null));
    // The caret goes to the end of the first line, just before its newline; for "{foreach $items
    // as $item\n" that is offset 24.
    editor.getCaretModel().moveToOffset(text.indexOf('\n'));
    // Delegates run in registration order; the first STOP ends the keystroke and the document is
    // returned as that delegate left it.
    for (TypedHandlerDelegate delegate : TypedHandlerDelegate.EP_NAME.getExtensionList()) {
      if (delegate.beforeCharTyped(c, project, editor, file, file.getFileType()) == TypedHandlerDelegate.Result.STOP) {
        return document.getText();
      }
    }
    // No delegate stopped the keystroke, so the character is inserted as plain typing would insert
    // it.
    EditorModificationUtilEx.insertStringAtCaret(editor, String.valueOf(c));
    return document.getText();
  }

  @Test
  void tagInAStringAfterANestedTagWithAStringEndsBackInTheString(@TempDir Path folder) throws Exception {
    // The first tag has a nested tag with a string of its own in an attribute; the second has a
    // tag inside a string value, after which lexing must return to the string.
    PsiFile file = open(folder, "nested.tpl", "{include file=\"a.tpl\" title={$x|default:\"y\"}}\n{assign var=\"s\" value=\"a{$b}c\"}\n");
    assertTrue(PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class).isEmpty());
  }

  @Test
  void aBrokenQualifiedNameOrCallKeepsTheTagEndAndTheTagsAfterIt(@TempDir Path folder) throws Exception {
    // As text this is "{a\\b}{foo(1}<p>{$c}</p>", with two backslashes; the broken name keeps only
    // "{" as its tag, and the two later tags still parse.
    PsiFile file = open(folder, "call.tpl", "{a\\\\b}{foo(1}<p>{$c}</p>");
    List<SmartyTag> tags = List.copyOf(PsiTreeUtil.findChildrenOfType(file, SmartyTag.class));
    assertEquals(List.of("{", "{foo(1}", "{$c}"), tags.stream().map(SmartyTag::getText).toList());
    // the call missing its ')' leaves the '}' to end its tag
    assertEquals(SmartyTokenTypes.TAG_END, tags.get(1).getLastChild().getNode().getElementType());
  }

  @Test
  void unclosedBlockTagIsAnError(@TempDir Path folder) throws Exception {
    // The if tag has no "{/if}".
    PsiFile file = open(folder, "broken.tpl", "{if $a}text");
    assertFalse(PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class).isEmpty());
  }
}
