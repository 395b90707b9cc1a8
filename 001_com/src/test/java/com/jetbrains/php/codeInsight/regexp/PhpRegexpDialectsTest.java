package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The PHP regular-expression dialects, through their registered parser definitions and colours. */
class PhpRegexpDialectsTest {
  private static PsiFile parse(Path folder, Language language, String pattern) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    return PsiFileFactory.getInstance(project).createFileFromText("pattern", language, pattern);
  }

  @Test
  void patternParsesIntoBranchesGroupsClassesAndClosures(@TempDir Path folder) throws Exception {
    PsiFile file = parse(folder, PhpRegexpLanguage.INSTANCE, "^(?<year>\\d{4})-[a-z]+|x");
    assertEquals(PhpRegexpParserDefinition.PHP_REGEXP_FILE_TYPE, file.getNode().getElementType());
    assertEquals("""
                   PHP_REGEXP_FILE
                     PATTERN
                       BRANCH
                         BOUNDARY
                         GROUP
                           PATTERN
                             BRANCH
                               CLOSURE
                                 SIMPLE_CLASS
                                 QUANTIFIER
                         CHAR
                         CLOSURE
                           CLASS
                             CHAR_RANGE
                               CHAR
                               CHAR
                           QUANTIFIER
                       BRANCH
                         CHAR
                   """, tree(file.getNode(), 0));
    List<String> errors = new ArrayList<>();
    for (PsiErrorElement error : PsiTreeUtil.findChildrenOfType(parse(folder, PhpRegexpLanguage.INSTANCE, "(a[b"), PsiErrorElement.class)) {
      errors.add(error.getErrorDescription());
    }
    assertEquals(List.of("Unclosed character class", "Unclosed group"), errors);
  }

  @Test
  void onlyTheExtendedDialectTakesWhiteSpaceAndHashCommentsOutOfThePattern(@TempDir Path folder) throws Exception {
    assertEquals(List.of("CHARACTER a", "WHITE_SPACE  ", "COMMENT # note", "WHITE_SPACE \n", "CHARACTER b"),
                 tokens(folder, PhpRegexpExtendedLanguage.INSTANCE, "a # note\nb"));
    assertEquals(List.of("CHARACTER a", "CHARACTER  ", "CHARACTER #", "CHARACTER  "),
                 tokens(folder, PhpRegexpLanguage.INSTANCE, "a # ").subList(0, 4));
  }

  private static List<String> tokens(Path folder, Language language, String text) throws Exception {
    PsiFile file = parse(folder, language, text);
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, file.getProject(), null);
    Lexer lexer = highlighter.getHighlightingLexer();
    List<String> tokens = new ArrayList<>();
    for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) tokens.add(lexer.getTokenType() + " " + lexer.getTokenText());
    return tokens;
  }

  private static String tree(com.intellij.lang.ASTNode node, int depth) {
    if (node.getFirstChildNode() == null && depth > 0) return "";
    StringBuilder text = new StringBuilder("  ".repeat(depth) + node.getElementType() + "\n");
    for (var child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) text.append(tree(child, depth + 1));
    return text.toString();
  }
}
