package com.jetbrains.php.lang;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lexer.Lexer;
import com.intellij.psi.impl.cache.CacheUtil;
import com.intellij.psi.impl.cache.impl.BaseFilterLexer;
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil;
import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer;
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer;
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry;
import com.intellij.psi.impl.cache.impl.todo.VersionedTodoIndexer;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.indexing.FileContent;
import com.jetbrains.php.lang.highlighter.PhpHighlightingLexer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpTodoIndexer extends VersionedTodoIndexer {
  @Override
  @NotNull
  public Map<TodoIndexEntry, Integer> map(@NotNull FileContent inputData) {
    return scanContentWithDisabledHtmlLayersOnPhpDocs(inputData);
  }

  /**
   * Public and static so that code without an indexer instance can compute the same entries; the
   * content is captured by the lexer factory lambda.
   */
  public static Map<TodoIndexEntry, Integer> scanContentWithDisabledHtmlLayersOnPhpDocs(@NotNull final FileContent inputData) {
    return BaseFilterLexerUtil.calcTodoEntries(inputData, (consumer) -> new PhpFilterLexer(inputData).createLexer(consumer));
  }

  private static final class PhpFilterLexer implements IdAndToDoScannerBasedOnFilterLexer {
    private final FileContent myInputData;

    private PhpFilterLexer(FileContent inputData) {
      myInputData = inputData;
    }

    @NotNull
    @Override
    public Lexer createLexer(@NotNull OccurrenceConsumer consumer) {
      // The comment token set comes from the parser definition of the PSI file's own language, not
      // a fixed PHP set.
      TokenSet comments = LanguageParserDefinitions.INSTANCE.forLanguage(myInputData.getPsiFile().getLanguage()).getCommentTokens();
      return new BaseFilterLexer(PhpHighlightingLexer.createLexerEditorHighlighterWithDisabledHtmlLayersOnPhpDocs(myInputData.getProject(), myInputData.getFile()), consumer) {
        @Override
        public void advance() {
          IElementType tokenType = myDelegate.getTokenType();
          // A token counts as a comment if either the language's comment set or CacheUtil
          // recognises it; every other token is skipped without scanning.
          if (tokenType != null && (comments.contains(tokenType) || CacheUtil.isInComments(tokenType))) {
            scanWordsInToken(UsageSearchContext.IN_COMMENTS, false, false);
            advanceTodoItemCountsInToken();
          }
          // The delegate must step on every call, comment or not, or the lexer would stay on the
          // same token forever.
          myDelegate.advance();
        }
      };
    }
  }
}
