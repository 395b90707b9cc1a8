package com.jetbrains.smarty;

import com.intellij.codeInsight.highlighting.BraceMatcher;
import com.intellij.lang.LanguageExtension;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileTypeExtensionPoint;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.formatter.WhiteSpaceFormattingStrategyAdapter;
import com.intellij.psi.impl.search.IndexPatternBuilder;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartyEditingSupportTest {
  /**
   * Writes the file before opening the project, so the project sees it on open; returns the file's
   * PSI, or null if the platform finds none.
   */
  private static PsiFile open(Path folder, String name, String text) throws Exception {
    Path path = Files.writeString(folder.resolve(name), text);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path));
  }

  @Test
  void tagDelimitersMatchAsBracesOfTheirBlock(@TempDir Path folder) throws Exception {
    // The tags sit at offsets 0 to 6 for the if tag, 8 to 12 for its end tag, and 13 to 34 for the
    // include tag.
    String text = "{if $a}x{/if}{include file=\"a.tpl\"}";
    PsiFile file = open(folder, "page.tpl", text);
    // Takes the matcher registered for the file type named "Smarty"; orElseThrow fails the test if
    // none is registered.
    FileTypeExtensionPoint<BraceMatcher> registered = BraceMatcher.EP_NAME.getExtensionList().stream()
      .filter(ep -> ep.filetype.equals("Smarty")).findFirst().orElseThrow();
    BraceMatcher matcher = registered.getInstance();
    SmartyHighlighter highlighter = new SmartyHighlighter(file.getProject(), file.getVirtualFile(), null);
    // Lexes the text so that iterators can be created at any of its offsets.
    highlighter.setText(text);

    // Offset 0 is the "{" that opens the if tag.
    HighlighterIterator open = highlighter.createIterator(0);
    assertTrue(matcher.isLBraceToken(open, text, SmartyFileType.INSTANCE));
    // the "}" of an opening block tag closes nothing; the "}" of its end tag and of a tag without a body do
    int[] closers = {text.indexOf('}'), text.indexOf("{/if}") + 4, text.length() - 1};
    boolean[] closes = {false, true, true};
    for (int i = 0; i < closers.length; i++) {
      HighlighterIterator iterator = highlighter.createIterator(closers[i]);
      // Each chosen offset must land on a TAG_END token, or the brace check below would test the
      // wrong token.
      assertEquals(SmartyTokenTypes.TAG_END, iterator.getTokenType());
      assertEquals(closes[i], matcher.isRBraceToken(iterator, text, SmartyFileType.INSTANCE), "at " + closers[i]);
      // the matcher walks back over the tokens and leaves the iterator where it was
      assertEquals(closers[i], iterator.getStart());
    }
    assertTrue(matcher.isPairBraces(SmartyTokenTypes.START_TAG_START, SmartyTokenTypes.TAG_END));
    assertEquals(SmartyTokenTypes.R_PAR, matcher.getOppositeBraceTokenType(SmartyTokenTypes.L_PAR));
  }

  @Test
  void todoIndexReadsTemplateCommentsOnly(@TempDir Path folder) throws Exception {
    String text = "<p>{* TODO: translate *}</p>";
    PsiFile file = open(folder, "todo.tpl", text);
    IndexPatternBuilder builder = IndexPatternBuilder.EP_NAME.getExtensionList().stream()
      .filter(b -> b instanceof SmartyIndexPatternBuilder).findFirst().orElseThrow();
    Lexer lexer = builder.getIndexingLexer(file);
    List<String> comments = new ArrayList<>();
    // Walks the tokens in order until the lexer reports a null type, the end of the text.
    for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) {
      if (builder.getCommentTokenSet(file).contains(lexer.getTokenType())) {
        // Cuts each comment token by the builder's start and end deltas; the expected value shows
        // that "{*" is kept and the two characters of "*}" are dropped.
        comments.add(text.substring(lexer.getTokenStart() + builder.getCommentStartDelta(lexer.getTokenType()),
                                    lexer.getTokenEnd() - builder.getCommentEndDelta(lexer.getTokenType())));
      }
    }
    assertEquals(List.of("{* TODO: translate "), comments);
    // For a PHP file this builder supplies no indexing lexer.
    assertNull(builder.getIndexingLexer(open(folder, "a.php", "<?php // TODO")));
  }

  @Test
  void blankTemplateTextIsWhiteSpaceForTheFormatter(@TempDir Path folder) throws Exception {
    // The template holds three HTML text pieces: the blank lines inside the if block, then "<b>"
    // and "</b>". Only the first is whitespace.
    PsiFile file = open(folder, "blank.tpl", "{if $a}\n  \n{/if}<b>{$a}</b>");
    // The strategy is looked up by its extension point name and picked for the Smarty language.
    WhiteSpaceFormattingStrategyAdapter strategy =
      new LanguageExtension<WhiteSpaceFormattingStrategyAdapter>("com.intellij.lang.whiteSpaceFormattingStrategy")
        .forLanguage(SmartyLanguage.INSTANCE);
    List<Boolean> whiteSpace = new ArrayList<>();
    for (var node = file.getNode().getFirstChildNode(); node != null; node = node.getTreeNext()) {
      collect(node, strategy, whiteSpace);
    }
    assertEquals(List.of(true, false, false), whiteSpace);
  }

  /**
   * Depth-first, parent before children, so the flags come out in document order, which the
   * expected list relies on.
   */
  private static void collect(com.intellij.lang.ASTNode node, WhiteSpaceFormattingStrategyAdapter strategy, List<Boolean> found) {
    if (node.getElementType() == SmartyElementTypes.TEMPLATE_HTML_TEXT) found.add(strategy.containsWhitespacesOnly(node));
    for (var child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) collect(child, strategy, found);
  }
}
