/*
 * Strips surrounding PHP tags from pasted text when the caret sits in PHP code between tags.
 * preprocessOnPaste checks the caret, the settings flag and inSuitablePhpContext, then calls the
 * public removeOpenAndCloseTags. That method tries each known open tag in turn and, on the first
 * match, also removes a matching close tag at the end. The context check pairs the file's open and
 * close tag tokens into offset ranges and accepts the caret only if a range contains it. Copying
 * is left untouched.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.SmartList;
import com.intellij.util.containers.TreeTraversal;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Strips a leading PHP open tag and a trailing close tag from text pasted into PHP code
 * between PHP tags, when both are surrounded by whitespace.
 */
final public class PhpOpenCloseTagsRemoveProcessor implements CopyPastePreProcessor {
  /**
   * Longer tags come first, and the first tag that passes all checks wins; "<?" alone cannot match
   * "<?php x" because the character after it is 'p', not whitespace.
   */
  private static final String[] ourOpenTags = {"<?php", "<?=", "<?"};
  private static final String CLOSE_TAG = "?>";
  public static final TokenSet OPEN_TAGS_TOKEN_SET =
    TokenSet.create(PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG);

  @Override
  public @Nullable
  String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text) {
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
    if (file instanceof PhpFile) {
      final SelectionModel selectionModel = editor.getSelectionModel();
      // A non-empty selection starts at its start offset, otherwise the caret offset is used; the
      // paste branch below runs only without a selection, so there it is the caret.
      final int startOffset =
        selectionModel.getSelectionStart() != selectionModel.getSelectionEnd() ? selectionModel.getSelectionStart()
                                                                               : editor.getCaretModel().getOffset();
      final PsiElement element = file.findElementAt(startOffset);
      if (!selectionModel.hasSelection() &&
          PhpSmartKeysConfiguration.getInstance().isRemovePhpTagsWhilePastingByDefault() &&
          inSuitablePhpContext((PhpFile)file, element, startOffset)) {
        return removeOpenAndCloseTags(project, text);
      }
    }

    return text;
  }

  /**
   * The project argument is not used; if no open tag qualifies, the text comes back unchanged,
   * close tag included.
   */
  public static @NotNull String removeOpenAndCloseTags(@NotNull Project project, final @NotNull String text) {
    for (String openTag : ourOpenTags) {
      String textWithRemovedTags = removeOpenAndCloseTags(text, openTag);
      if (textWithRemovedTags != null) {
        return textWithRemovedTags;
      }
    }
    return text;
  }

  private static @Nullable String removeOpenAndCloseTags(@NotNull String text, final @NotNull String openTag) {
    final int openTagOffset = text.indexOf(openTag);
    // The tag must be preceded by nothing but whitespace and followed by a whitespace character,
    // so "  <?php echo 1;" qualifies but "<?phpecho" or "x <?php " do not.
    if (openTagOffset < 0 || !StringUtil.isEmptyOrSpaces(text.substring(0, openTagOffset)) ||
        !isWhiteSpace(text, openTagOffset + openTag.length())) {
      return null;
    }
    // indexOf returns -1 or an index past the first tag, so a second copy of the same tag anywhere
    // later makes the whole strip fail and the text stays as pasted.
    final boolean anotherOpenTagExists = text.indexOf(openTag, openTagOffset + openTag.length()) > openTagOffset;
    if (anotherOpenTagExists) {
      return null;
    }
    String textWithRemovedOpenTag =
      StringUtil.replaceSubstring(text, TextRange.create(openTagOffset, openTagOffset + openTag.length()), "");
    return removeClosingTag(textWithRemovedOpenTag);
  }

  private static @NotNull String removeClosingTag(@NotNull String textWithRemovedOpenTag) {
    final int closeTagOffset = textWithRemovedOpenTag.lastIndexOf(CLOSE_TAG);
    // The last "?>" is removed only if trailing text is blank and a whitespace character precedes
    // it; offset 0 fails because nothing can precede it. For " echo 1; ?>\n" the tag goes and "
    // echo 1; \n" is returned.
    if (closeTagOffset <= 0 || !StringUtil.isEmptyOrSpaces(textWithRemovedOpenTag.substring(closeTagOffset + CLOSE_TAG.length()))
        || !isWhiteSpace(textWithRemovedOpenTag, closeTagOffset - 1)) {
      return textWithRemovedOpenTag;
    }
    return StringUtil.replaceSubstring(textWithRemovedOpenTag, TextRange.create(closeTagOffset, closeTagOffset + CLOSE_TAG.length()), "");
  }

  private static boolean isWhiteSpace(final @NotNull String text, final int offset) {
    // Offsets outside the string count as non-whitespace, so text that is just "<?php" keeps its
    // tag.
    return offset >= 0 && offset < text.length() && Character.isWhitespace(text.charAt(offset));
  }

  /**
   * Walks the tags in offset order, pairing each open tag with the next close tag; two opens in a
   * row or a close without an open yields an empty list, so no offset is accepted.
   */
  private static @NotNull Collection<TextRange> collectRangesBetweenPhpTags(@NotNull PsiElement file) {
    final List<TextRange> result = new SmartList<>();
    ASTNode currentOpenTag = null;

    for (ASTNode phpTag : getPhpTagsSortedByOffset(file.getNode())) {
      if (OPEN_TAGS_TOKEN_SET.contains(phpTag.getElementType())) {
        if (currentOpenTag != null) {//parsing errors
          return Collections.emptyList();
        }
        currentOpenTag = phpTag;
      }
      else {
        if (currentOpenTag == null) {//parsing errors
          return Collections.emptyList();
        }
        result.add(getRangeBetweenTags(currentOpenTag, phpTag));
        currentOpenTag = null;
      }
    }
    if (currentOpenTag != null) {
      // A final open tag with no close tag covers the rest of the file, up to Integer.MAX_VALUE.
      result.add(getRangeBetweenTags(currentOpenTag, null));
    }
    return result;
  }

  private static @NotNull TreeSet<ASTNode> getPhpTagsSortedByOffset(ASTNode file) {
    final Comparator<ASTNode> offsetComparator = Comparator.comparingInt((node) -> node.getStartOffset());
    // Ordering by start offset lets the pairing loop read tags left to right; nodes with equal
    // start offsets count once in the set.
    TreeSet<ASTNode> phpTags = new TreeSet<>(offsetComparator);

    if (file != null) {
      for (ASTNode node : SyntaxTraverser.astTraverser(file).traverse(TreeTraversal.PRE_ORDER_DFS)) {
        if (OPEN_TAGS_TOKEN_SET.contains(node.getElementType()) || node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
          phpTags.add(node);
        }
      }
    }
    return phpTags;
  }

  /**
   * The range starts right after the open tag; for "<?php echo 1; ?>" the open tag ends at 5 and
   * the close tag starts at 14, giving 5 to 14.
   */
  private static @NotNull TextRange getRangeBetweenTags(@NotNull ASTNode openTag, @Nullable ASTNode closeTag) {
    final int startOffset = openTag.getTextRange().getEndOffset();
    if (closeTag == null) {
      return TextRange.create(startOffset, Integer.MAX_VALUE);
    }
    return TextRange.create(startOffset, closeTag.getTextRange().getStartOffset());
  }

  private static boolean inSuitablePhpContext(@NotNull PhpFile file, PsiElement element, int offset) {
    if (file instanceof PhpExpressionCodeFragment) {
      return false;
    }
    StringLiteralExpression originalParent = PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class);
    // Inside a string literal the paste is allowed only when the caret element is where the
    // literal itself starts.
    if (originalParent != null && originalParent.getTextOffset() < element.getTextOffset()) {
      return false;
    }
    // A comment found from the caret element upward, before a statement is reached, rules out
    // stripping.
    PsiElement commentOrInstanceOf = PhpPsiUtil.getParentByCondition(element, false, e -> e instanceof PsiComment, Statement.INSTANCEOF);
    if (commentOrInstanceOf != null) {
      return false;
    }
    final Collection<TextRange> textRanges = collectRangesBetweenPhpTags(file);
    return textRanges.stream().anyMatch(r -> r.containsOffset(offset));
  }
}
