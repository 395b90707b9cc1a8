package com.jetbrains.php.lang;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.search.IndexPatternBuilder;
import com.intellij.psi.impl.search.LexerEditorHighlighterLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIndexPatternBuilder implements IndexPatternBuilder {
  @Override
  public @Nullable Lexer getIndexingLexer(final @NotNull PsiFile file) {
    if (file.getFileType() != PhpFileType.INSTANCE) return null;
    VirtualFile vFile = file.getVirtualFile();
    // Falls back to the view provider's virtual file when the PSI file does not report one
    // directly.
    if(vFile == null) vFile = file.getViewProvider().getVirtualFile();
    try{
      // Layers are disabled only while the highlighter is built. The finally block resets the flag
      // even if creation throws, so it does not stay set for later lexing.
      LayeredLexer.ourDisableLayersFlag.set(Boolean.TRUE);
      final EditorHighlighter highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(file.getProject(), vFile);
      return new LexerEditorHighlighterLexer(highlighter, false);
    } finally {
      LayeredLexer.ourDisableLayersFlag.set(Boolean.FALSE);
    }
  }

  @Override
  public @Nullable TokenSet getCommentTokenSet(final @NotNull PsiFile file) {
    if (file.getFileType() != PhpFileType.INSTANCE) return null;
    final ParserDefinition parserDefinition = LanguageParserDefinitions.INSTANCE.forLanguage(file.getViewProvider().getBaseLanguage());
    // A language with no parser definition yields an empty set, so no tokens are treated as
    // comments.
    return parserDefinition != null ? parserDefinition.getCommentTokens() : TokenSet.EMPTY;
  }

  @Override
  public int getCommentStartDelta(IElementType tokenType) {
    return doGetCommentDelta(tokenType);
  }


  @Override
  public int getCommentStartDelta(@NotNull IElementType tokenType, @NotNull CharSequence tokenText) {
    if (tokenType == PhpTokenTypes.LINE_COMMENT) {
      // A line comment starting with "#" skips one character, and any other line comment skips
      // two, as with "//".
      return StringUtil.startsWith(tokenText, "#") ? 1 : 2;
    }
    //in general all line comments should be delimited by `//` and `#`
    return getCommentStartDelta(tokenType);
  }

  @Override
  public int getCommentEndDelta(IElementType tokenType) {
    return doGetCommentDelta(tokenType);
  }

  /**
   * Gives 2 for C-style comments and 3 for doc comments. The same value serves as both start and
   * end delta, and 0 is returned for every other token.
   */
  public static int doGetCommentDelta(IElementType tokenType) {
    if (tokenType == PhpTokenTypes.C_STYLE_COMMENT) {
      return 2;
    }
    else if (tokenType == PhpDocStubElementTypes.DOC_COMMENT) {
      return 3;
    }
    return 0;
  }

  @Override
  public @NotNull String getCharsAllowedInContinuationPrefix(@NotNull IElementType tokenType) {
    if (tokenType == PhpTokenTypes.C_STYLE_COMMENT || tokenType == PhpDocStubElementTypes.DOC_COMMENT) {
      // Lets continuation lines of block and doc comments begin with "*" and still continue the
      // same pattern match. Other token types allow no prefix.
      return "*";
    }
    return "";
  }
}
