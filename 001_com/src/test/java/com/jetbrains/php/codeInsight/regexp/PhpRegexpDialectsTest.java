/*
 * Checks the two PHP regular-expression languages through their registered highlighters. `parse`
 * creates an in-memory PSI file named "pattern" in the language given. `tokens` takes that
 * language's syntax highlighter and records each token type with its text from the highlighting
 * lexer. Each entry reads as "TYPE text", so "WHITE_SPACE  " is a white-space token whose text is
 * one space.
 */
package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The PHP regular-expression dialects, through their registered parser definitions and colours. */
class PhpRegexpDialectsTest {
  /**
   * Starts the application and opens the folder as a project on each call, before creating the
   * file.
   */
  private static PsiFile parse(Path folder, Language language, String pattern) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    return PsiFileFactory.getInstance(project).createFileFromText("pattern", language, pattern);
  }

  @Test
  void onlyTheExtendedDialectTakesWhiteSpaceAndHashCommentsOutOfThePattern(@TempDir Path folder) throws Exception {
    // In the extended dialect, "a # note\nb" splits into a, a space, the comment running to the
    // line end, the newline as white space, and b.
    assertEquals(List.of("CHARACTER a", "WHITE_SPACE  ", "COMMENT # note", "WHITE_SPACE \n", "CHARACTER b"),
                 tokens(folder, PhpRegexpExtendedLanguage.INSTANCE, "a # note\nb"));
    // In the plain dialect the space and the '#' are ordinary characters. Only the first four
    // tokens are compared.
    assertEquals(List.of("CHARACTER a", "CHARACTER  ", "CHARACTER #", "CHARACTER  "),
                 tokens(folder, PhpRegexpLanguage.INSTANCE, "a # ").subList(0, 4));
  }

  private static List<String> tokens(Path folder, Language language, String text) throws Exception {
    PsiFile file = parse(folder, language, text);
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, file.getProject(), null);
    Lexer lexer = highlighter.getHighlightingLexer();
    List<String> tokens = new ArrayList<>();
    // Scans the whole text and stops when the lexer reports a null token type, which marks the end
    // of input.
    for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) tokens.add(lexer.getTokenType() + " " + lexer.getTokenText());
    return tokens;
  }
}
