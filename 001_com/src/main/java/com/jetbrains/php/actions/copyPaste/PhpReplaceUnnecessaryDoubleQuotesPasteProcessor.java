/*
 * Rewrites double-quoted string literals in pasted PHP text to single quotes when the quotes add
 * nothing. The text is parsed into a temporary PHP file, and every literal without variables,
 * single quotes or escape sequences is swapped in that file's document. If any swap fails, the
 * paste gets the original text unchanged. The document is committed before its text is returned,
 * minus a fixed prefix. Pasting into an existing string literal, or with the setting off, leaves
 * the text alone.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces double quotes with single quotes in pasted PHP string literals that don't need them.
 */
final public class PhpReplaceUnnecessaryDoubleQuotesPasteProcessor implements CopyPastePreProcessor {
  @Override
  public @Nullable String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text) {
    return null;
  }

  @Override
  public @NotNull String preprocessOnPaste(
    final Project project,
    final PsiFile file,
    final Editor editor,
    final String text,
    final RawText rawText
  ) {
    // The setting is checked first, so no parsing happens when the feature is off.
    if (!PhpSmartKeysConfiguration.getInstance().isReplaceUnnecessaryDoubleQuotes()) {
      return text;
    }
    if (file instanceof PhpFile) {
      final SelectionModel selectionModel = editor.getSelectionModel();
      final int startOffset = selectionModel.hasSelection() ? selectionModel.getSelectionStart()
                                                            : editor.getCaretModel().getOffset();
      final PsiElement element = file.findElementAt(startOffset);
      if (PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class) != null) {
        return text;
      }

      PhpFile tempFile = PhpPsiElementFactory.createFirstFromText(project, PhpFile.class, text);
      if (tempFile == null) return text;
      
      Document document = FileDocumentManager.getInstance().getDocument(tempFile.getViewProvider().getVirtualFile());
      if (document == null) return text;
      
      // The literals are collected once, before any edit, with the offsets of the unedited parse.
      List<StringLiteralExpression> strings = new ArrayList<>(PsiTreeUtil.findChildrenOfType(tempFile, StringLiteralExpression.class));
      for (StringLiteralExpression string : strings) {
        if (!string.isSingleQuote() && !areDoubleQuotesNecessary(string) && isWrappedWithDoubleQuotes(string)) {
          // Strings inside doc comments are left as written.
          if (PhpPsiUtil.getParentOfClass(string, PhpDocComment.class) != null) {
            continue;
          }
          // One failed swap abandons every change and returns the text as pasted.
          if (!tryReplace(document, string)) {
            return text;
          }
        }
      }
      PsiDocumentManager.getInstance(project).commitDocument(document);
      
      // skip the prefix the temporary file was created with
      return document.getText().substring(6);
    }
    return text;
  }

  private static boolean tryReplace(Document document, StringLiteralExpression string) {
    String stringWithReplacedQuotes = PhpReplaceQuotesIntention.createTextWithChangedQuotes(string);
    TextRange range = string.getTextRange();
    // Only same-length rewrites are accepted, so the offsets of the other collected literals stay
    // valid while the document is edited without re-parsing.
    if (stringWithReplacedQuotes.length() != string.getTextLength()) {
      return false;
    }
    try {
      document.replaceString(range.getStartOffset(), range.getEndOffset(), stringWithReplacedQuotes);
    }
    catch (IllegalArgumentException e) {
      return false;
    }
    return true;
  }

  public static boolean areDoubleQuotesNecessary(@NotNull StringLiteralExpression expression) {
    // For example "a $b" interpolates, "it's" contains a single quote and "a\n" has an escape, so
    // each keeps its double quotes, while "abc" can become 'abc'.
    return isInterpolatedString(expression) || hasSingleQuotes(expression) || hasEscapeSequences(expression);
  }

  public static boolean isInterpolatedString(@NotNull StringLiteralExpression value) {
    return PhpPsiUtil.getChildByCondition(value, Variable.INSTANCEOF) != null;
  }

  private static boolean hasEscapeSequences(@NotNull StringLiteralExpression expression) {
    // Escapes are detected by unescaping the whole literal text: if anything changes, such as
    // "a\tb", the text held an escape sequence.
    String unescapedText = PhpStringUtil.unescapeText(expression.getText(), false);
    return !expression.getText().equals(unescapedText);
  }

  private static boolean hasSingleQuotes(@NotNull StringLiteralExpression expression) {
    // The check covers the whole literal text, quotes included.
    return expression.textContains('\'');
  }

  private static boolean isWrappedWithDoubleQuotes(@NotNull StringLiteralExpression expression) {
    // Requiring more than one character keeps a lone '"' from counting as both opening and closing
    // quote; "" passes.
    return expression.getText().length() > 1 &&
           expression.getText().charAt(0) == '"' &&
           expression.getText().charAt(expression.getTextLength() - 1) == '"';
  }
}
