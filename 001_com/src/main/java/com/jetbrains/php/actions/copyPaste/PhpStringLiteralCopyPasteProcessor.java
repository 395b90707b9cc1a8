/*
 * Adjusts text copied from or pasted into PHP string literals so that escape sequences match the
 * literal's quoting. On copy, the text is unescaped only when every selected fragment lies inside
 * one string-literal token and all fragments share the same quote style; otherwise null leaves it
 * unchanged. On paste, the token at the caret or selection start is found and, when it sits inside
 * a string literal after its first token, the text is escaped by single-quote, double-quote,
 * heredoc or nowdoc rules. Neither direction changes text unless the smart-keys setting for
 * escaping symbols in string literals is on.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpStringLiteralCopyPasteProcessor implements CopyPastePreProcessor {
  /**
   * Characters escaped when pasting into single- or double-quoted literals; the heredoc set below
   * adds the double quote.
   */
  private static final @NotNull Set<Character> ESCAPE_SET = Set.of('\\', '$', '\n', '\t', '\r');

  /**
   * Only the single quote, used as the escape set for nowdoc pastes.
   */
  private static final Set<Character> CHAR = Collections.singleton('\'');
  private static final @NotNull Set<Character> HEREDOC_ESCAPE_SET = Set.of('"', '\\', '$', '\n', '\t', '\r');
  /**
   * Escape sequences handed to unescapeText when copying out of a literal.
   */
  private static final Set<String> SET =
    Set.of("\\n", "\\t", "\\r", "\\\\");


  /**
   * Replaces escape sequences in copied string literals.
   */
  @Override
  public @Nullable String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text) {
    if (!isSupportedFile(file)) {
      return null;
    }

    // startOffsets can be empty, so the first offset is read only when present.
    if (startOffsets.length != 0) {
      PhpCheckRegExpNotifier.tryToPromoteCheckRegExpIntention(file, startOffsets[0]);
    }

    if (!PhpSmartKeysConfiguration.getInstance().isEscapeSymbolsInStringLiterals()) {
      return null;
    }

    // Three states: 0 means not decided yet, 1 single-quoted, 2 any other quoting; the first
    // fragment fixes it.
    int isSingleString = 0;
    boolean isStringOfSameType = true;
    for (int numOfFragment = 0; numOfFragment < startOffsets.length; numOfFragment++) {
      final int startOffset = startOffsets[numOfFragment];
      PsiElement elementAtCaret = file.findElementAt(startOffset);
      // Each fragment must start and end inside the range of the one leaf token at its start; a
      // selection running past the literal's closing quote ends beyond that token and turns
      // unescaping off.
      if (elementAtCaret == null ||
          !PhpReplaceQuotesIntention.isStringLiteral(elementAtCaret) ||
          startOffset < elementAtCaret.getTextRange().getStartOffset() ||
          endOffsets[numOfFragment] > elementAtCaret.getTextRange().getEndOffset()) {
        isStringOfSameType = false;
        break;
      }
      boolean isSingleQuote = true;
      // A fragment counts as single-quoted when its leaf is the single-quoted body or either
      // single-quote delimiter.
      if (!PhpPsiUtil.isOfType(elementAtCaret, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) &&
          !PhpPsiUtil.isOfType(elementAtCaret, PhpTokenTypes.chRSINGLE_QUOTE) &&
          !PhpPsiUtil.isOfType(elementAtCaret, PhpTokenTypes.chLSINGLE_QUOTE)) {
        isSingleQuote = false;
      }

      if (isSingleString == 0) {
        isSingleString = isSingleQuote ? 1 : 2;
      }

      // && binds tighter than ||; e.g. a first fragment in 'a' sets state 1, and a second fragment
      // in "b" then fails both sides, so the loop stops and null is returned.
      if (isSingleQuote && isSingleString == 1 || !isSingleQuote && isSingleString == 2) {
        continue;
      }
      isStringOfSameType = false;
      break;
    }
    // With no fragments the loop never runs, so the flag stays true and the text is unescaped as
    // not single-quoted.
    if (isStringOfSameType) {
      return PhpStringUtil.unescapeText(text, isSingleString == 1, SET);
    }

    return null;
  }

  /**
   * Escapes quotes, slashes and dollar marks when strings are pasted.
   */
  @Override
  public @NotNull String preprocessOnPaste(final Project project, final PsiFile file, final Editor editor, String text, RawText rawText) {
    if (!PhpSmartKeysConfiguration.getInstance().isEscapeSymbolsInStringLiterals()) {
      return text;
    }
    if (isSupportedFile(file)) {
      SelectionModel selectionModel = editor.getSelectionModel();

      // With a non-empty selection the pasted text replaces it from its start, so that offset is
      // used instead of the caret.
      final int caretOffset = selectionModel.getSelectionStart() != selectionModel.getSelectionEnd() ?
                              selectionModel.getSelectionStart() :
                              editor.getCaretModel().getOffset();
      final PsiElement element = file.findElementAt(caretOffset);

      final StringLiteralExpression parent = PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class);
      if (parent != null) {
        // The token must start after the literal does, so pasting at the literal's first token is
        // not escaped.
        if (parent.getTextOffset() < element.getTextOffset()) {
          if (!parent.isHeredoc()) {
            final boolean isParentSingleQuote = parent.isSingleQuote();
            final char quote = isParentSingleQuote ? '\'' : '"';
            // Wraps the text in the literal's own quote and parses it; e.g. pasting a' . $b . 'c
            // into '|' gives 'a' . $b . 'c', a concatenation as long as the text plus both quotes,
            // so the text is meant to close and reopen the string and stays as is.
            final BinaryExpression concatExpr =
              PhpPsiElementFactory.createFirstFromText(project, BinaryExpression.class, quote + text + quote);
            if (concatExpr != null &&
                PhpPsiUtil.isOfType(concatExpr, PhpElementTypes.CONCATENATION_EXPRESSION) &&
                concatExpr.getTextLength() == text.length() + 2) {
              // the pasted text already forms a concatenation of quoted strings
              return text;
            }
            if (!isParentSingleQuote) {
              // Offset of the caret inside the literal's text; it is at least 1 here because the
              // token is not the first, so the character just before the caret can be read.
              final int offsetInString = caretOffset - parent.getTextOffset();
              // Pasting $x right after { in "{|}" keeps it unescaped so it forms a {$x}
              // interpolation.
              if (parent.getText().charAt(offsetInString - 1) == '{' && text.startsWith("$")) {
                return text;
              }
            }

            // Both branches use the same set; only the single-quote flag passed to escapeText
            // differs.
            text = isParentSingleQuote
                   ? PhpStringUtil.escapeText(text, true, ESCAPE_SET)
                   : PhpStringUtil.escapeText(text, false, ESCAPE_SET);
          }
          else {
            // Nowdoc escapes only the single quote with the single-quote flag on; heredoc escapes
            // the wider set including the double quote.
            boolean isNowDoc = PhpHeredocToStringIntention.isNowdoc(parent);
            text = PhpStringUtil.escapeText(text, isNowDoc, isNowDoc ? CHAR : HEREDOC_ESCAPE_SET);
          }
        }
      }
    }
    return text;
  }

  private boolean isSupportedFile(PsiFile file) {
    return file instanceof PhpFile;
  }
}
