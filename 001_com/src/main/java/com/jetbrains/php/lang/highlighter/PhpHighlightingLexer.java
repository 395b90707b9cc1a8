/*
 * Builds the layered lexer used to highlight PHP. Doc comments are re-lexed by a PhpDoc lexer, and
 * when the HTML layer is enabled, runs of plain doc text are merged and lexed again as HTML. A
 * thread-local flag decides whether that layer is added. It is read only in the constructor, so it
 * matters only while a lexer is being built.
 * createLexerEditorHighlighterWithDisabledHtmlLayersOnPhpDocs clears the flag around highlighter
 * creation and around each start call, so lexers built at those moments skip both the merging and
 * the HTML layer.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.ide.highlighter.HighlighterFactory;
import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.HtmlLexer;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.search.LexerEditorHighlighterLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class PhpHighlightingLexer extends BasicPhpHighlightingLexer {
  /**
   * Defaults to TRUE on every thread; the helpers below set FALSE only for one call and restore
   * the previous value in finally, so nested or throwing calls leave it as they found it.
   */
  private static final ThreadLocal<Boolean> ourEnableHtmlLayerOnPhpDocs = ThreadLocal.withInitial(() -> Boolean.TRUE);

  private static <T> T computeWithDisableHtmlLayersOnPhpDocs(Supplier<T> runnable) {
    final Boolean oldValue = ourEnableHtmlLayerOnPhpDocs.get();
    try {
      ourEnableHtmlLayerOnPhpDocs.set(Boolean.FALSE);
      return runnable.get();
    }
    finally {
      ourEnableHtmlLayerOnPhpDocs.set(oldValue);
    }
  }

  private static void runWithDisableHtmlLayersOnPhpDocs(Runnable runnable) {
    computeWithDisableHtmlLayersOnPhpDocs(() -> {
      runnable.run();
      return null;
    });
  }

  public static @NotNull Lexer createLexerEditorHighlighterWithDisabledHtmlLayersOnPhpDocs(@NotNull Project project,
                                                                                           @NotNull VirtualFile virtualFile) {

    Lexer lexer = computeWithDisableHtmlLayersOnPhpDocs(() -> {
      EditorHighlighter h = HighlighterFactory.createHighlighter(project, virtualFile);
      // start also runs with the flag cleared, so any PhpHighlightingLexer built while restarting
      // omits the HTML layer too.
      return new DelegateLexer(new LexerEditorHighlighterLexer(h, false)) {
        @Override
        public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
          runWithDisableHtmlLayersOnPhpDocs(() -> super.start(buffer, startOffset, endOffset, initialState));
        }
      };
    });
    return lexer;
  }

  // Combine all tokens inside comment into one comment data token.
  private static final class MyMergingPhpDocTokensIntoCommentDataLexer extends MergingLexerAdapter {
    /**
     * Set when a line begins with a modifier or a generic array name, and cleared at a doc
     * variable, at comment end or at whitespace holding a newline, so the rest of that line stays
     * unmerged.
     */
    private boolean myInapplicableLine = false;
    private final MergeFunction myMergeFunction = (type, originalLexer) -> {
      final IElementType tokenType = originalLexer.getTokenType();
      if (tokenType == PhpDocTokenTypes.DOC_COMMENT_END || tokenType == PhpDocTokenTypes.DOC_VARIABLE) {
        myInapplicableLine = false;
        return type;
      }
      if (endOfDocTagLine(originalLexer)) {
        myInapplicableLine = false;
        return type;
      }
      // Merging happens only in lexer states 8 and 2, and in state 2 not on a tag name token.
      if (!myInapplicableLine && applicableState(originalLexer.getState(), type)) {
        if (canMergeTokenIntoCommentData(originalLexer)) {
          // A line starting with a modifier or generic array name is left unmerged
          if (invalidLineStartText(originalLexer.getTokenText())) {
            myInapplicableLine = true;
            return type;
          }

          // Advances the underlying lexer over every mergeable token. The loop stops at a tag
          // name, brace, parenthesis, leading asterisk, newline whitespace or end of input, and
          // the whole run is reported as one DOC_COMMENT_DATA token.
          do {
            originalLexer.advance();
          }
          while (canMergeTokenIntoCommentData(originalLexer));
          return PhpDocTokenTypes.DOC_COMMENT_DATA;
        }
      }
      return type;
    };

    private MyMergingPhpDocTokensIntoCommentDataLexer(Lexer base) {
      // With TokenSet.EMPTY the adapter has no token types to merge by itself; all merging comes
      // from the merge function returned below.
      super(base, TokenSet.EMPTY);
    }

    @Override
    public MergeFunction getMergeFunction() {
      return myMergeFunction;
    }

    private static boolean applicableState(int state, IElementType elementType) {
      if (state == 8) {return true;}
      if (state == 2) {
        return elementType != PhpDocTokenTypes.DOC_TAG_NAME;
      }
      return false;
    }

    /**
     * @return true if the token can be merged into the comment-data token.
     */
    private static boolean canMergeTokenIntoCommentData(Lexer lexer) {
      final IElementType tokenType = lexer.getTokenType();
      return tokenType != null &&
             tokenType != PhpDocTokenTypes.DOC_TAG_NAME &&
             tokenType != PhpDocTokenTypes.DOC_LBRACE &&
             tokenType != PhpDocTokenTypes.DOC_LPAREN &&
             tokenType != PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK &&
             tokenType != PhpDocTokenTypes.DOC_LEADING_ASTERISK &&
             !endOfDocTagLine(lexer);
    }

    private static boolean invalidLineStartText(String tokenText) {
      return "public".equals(tokenText) || "protected".equals(tokenText) || "private".equals(tokenText) ||
             PhpWorkaroundUtil.getGenericArraysNames().contains(tokenText);
    }
  }

  private static boolean endOfDocTagLine(Lexer lexer) {
    // For example, a DOC_WHITESPACE token made of a space and a line feed ends the line, but a
    // token of two spaces does not.
    return lexer.getTokenType() == PhpDocTokenTypes.DOC_WHITESPACE &&
           lexer.getTokenText().indexOf('\n') >= 0;
  }

  public PhpHighlightingLexer() {
    this(null, null);
  }

  public PhpHighlightingLexer(Project project, Lexer baseLexer) {
    super(baseLexer);

    LayeredLexer l;
    if (isOurHtmlLayerOnPhpDocEnabled()) {
      l = new LayeredLexer(new MyMergingPhpDocTokensIntoCommentDataLexer(new PhpDocLexer()));
    }
    else {
      l = new LayeredLexer(new PhpDocLexer());
    }

    registerSelfStoppingLayer(l, new IElementType[]{PhpDocStubElementTypes.DOC_COMMENT}, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_END});

    // The flag is read a second time here. Nothing in between changes it, so the HTML layer is
    // added only when the merging lexer was used, and it re-lexes exactly the merged
    // DOC_COMMENT_DATA tokens.
    if (isOurHtmlLayerOnPhpDocEnabled()) {
      Lexer htmlHighlightingLexer = getHtmlHighlightingLexer();
      l.registerLayer(htmlHighlightingLexer, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_DATA});
    }
  }

  private static boolean isOurHtmlLayerOnPhpDocEnabled() {
    return ourEnableHtmlLayerOnPhpDocs.get() == Boolean.TRUE;
  }

  private static Lexer getHtmlHighlightingLexer() {return new HtmlLexer(true);}

}
