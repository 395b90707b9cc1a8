/*
 * Writes PHP text to a temporary file through the open helper, which starts the application and
 * refreshes the file system after writing. One test runs the registered PHP to-do indexer on the
 * file's content and compares counts per pattern. The other walks the pattern builder's indexing
 * lexer and cuts out each comment token using the builder's start and end deltas.
 */
package com.jetbrains.php.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry;
import com.intellij.psi.impl.cache.impl.todo.VersionedTodoIndexer;
import com.intellij.psi.impl.search.IndexPatternBuilder;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.util.indexing.FileContentImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The to-do items of PHP comments: what the registered to-do indexer counts and which comment text the pattern builder gives. */
class PhpTodoTest {
  private static final String CODE = "<?php\n// TODO one\n# todo two\n/* FIXME three */\necho 'TODO not a comment';\n";
  /**
   * The doc comment is added only for the pattern builder test.
   */
  private static final String TEXT = CODE + "/** @todo four */\n";

  @Test
  void todoIndexerCountsTheItemsOfTheCommentsOnly(@TempDir Path folder) throws Exception {
    VirtualFile file = open(folder, CODE);
    VersionedTodoIndexer indexer =
      ExtensionPointName.<VersionedTodoIndexer>create("com.intellij.todoIndexer").getExtensionList().stream()
        .filter(PhpTodoIndexer.class::isInstance).findFirst().orElseThrow();
    Map<TodoIndexEntry, Integer> counts = indexer.map(new FileContentImpl(file, PluginTestUtil.openProject(folder)));
    assertEquals(Map.of(new TodoIndexEntry("\\btodo\\b.*", false), 2, new TodoIndexEntry("\\bfixme\\b.*", false), 1), counts);
  }

  @Test
  void patternBuilderGivesTheCommentsWithoutTheirDelimiters(@TempDir Path folder) throws Exception {
    VirtualFile virtualFile = open(folder, TEXT);
    Project project = PluginTestUtil.openProject(folder);
    PsiFile file = PsiManager.getInstance(project).findFile(virtualFile);
    IndexPatternBuilder builder = IndexPatternBuilder.EP_NAME.getExtensionList().stream()
      .filter(PhpIndexPatternBuilder.class::isInstance).findFirst().orElseThrow();
    Lexer lexer = builder.getIndexingLexer(file);
    List<String> comments = new ArrayList<>();
    // A null token type is the lexer's end of input.
    for (lexer.start(TEXT); lexer.getTokenType() != null; lexer.advance()) {
      if (builder.getCommentTokenSet(file).contains(lexer.getTokenType())) {
        comments.add(TEXT.substring(lexer.getTokenStart() + builder.getCommentStartDelta(lexer.getTokenType(), lexer.getTokenSequence()),
                                    lexer.getTokenEnd() - builder.getCommentEndDelta(lexer.getTokenType())));
      }
    }
    assertEquals(List.of(" TODO one", " todo two", " FIXME three ", " @todo four"), comments);
  }

  private static VirtualFile open(Path folder, String text) throws Exception {
    // The file must exist before the refresh below so that the virtual file system sees it.
    Path path = Files.writeString(folder.resolve("t.php"), text);
    PluginTestUtil.startApplication();
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString());
  }
}
