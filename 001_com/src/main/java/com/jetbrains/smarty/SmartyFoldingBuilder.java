/*
 * Computes editor folding regions for Smarty files. buildFoldRegions walks the whole PSI tree of a
 * valid SmartyFile recursively. It folds the body of if, foreach, section and literal tags, from
 * the end of the opening tag to the start of the closing tag. It also folds comments that hold
 * more than one line break. Comment folds show a shortened first line as the placeholder, other
 * folds show "...", and none start collapsed.
 */
package com.jetbrains.smarty;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SmartyFoldingBuilder implements FoldingBuilder, DumbAware {

  @Override
  public FoldingDescriptor @NotNull [] buildFoldRegions(@NotNull final ASTNode node, @NotNull final Document document) {
    final PsiElement element = node.getPsi();
    // Any other root, or an invalidated file, gives no regions.
    if (element instanceof SmartyFile && element.isValid()) {
      final List<FoldingDescriptor> result = new LinkedList<>();
      final PsiElement root = element;
      addFoldingDescriptors(root, result);
      return result.toArray(FoldingDescriptor.EMPTY_ARRAY);
    }
    return FoldingDescriptor.EMPTY_ARRAY;
  }

  private static void addFoldingDescriptors(@NotNull final PsiElement root,
                                            final List<FoldingDescriptor> descriptors) {
    for (PsiElement element = root.getFirstChild(); element != null; element = element.getNextSibling()) {
      final TextRange elementRange = element.getTextRange();
      final int startOffset = elementRange.getStartOffset();
      final int endOffset = elementRange.getEndOffset();
      // Elements of length 0 or 1 are skipped along with their whole subtree, since a child's
      // range lies inside its parent's range.
      if (startOffset + 1 < endOffset) {
        TextRange range = null;
        final ASTNode astNode = element.getNode();

        if (element instanceof SmartyTag) {
          final String tagName = ((SmartyTag) element).getName();
          if ("if".equals(tagName) || "foreach".equals(tagName) ||
              "section".equals(tagName) || "literal".equals(tagName)) {
            // Only these block tags fold; other tags get no region, but their children are still
            // searched.
            range = buildRangeForBraces(astNode, SmartyTokenTypes.TAG_END, SmartyTokenTypes.END_TAG_START);
          }
        }
        else if (astNode.getElementType() == SmartyTokenTypes.COMMENT) {
          // At least two newlines are required, so a comment must span three or more lines; a
          // two-line comment is not folded.
          if (StringUtil.countChars(astNode.getChars(), '\n') > 1) {
            range = astNode.getTextRange();
          }
        }

        if (range != null) {
          descriptors.add(new FoldingDescriptor(astNode, range));
        }

        // Recursion also covers folded elements, so nested blocks get their own regions.
        addFoldingDescriptors(element, descriptors);
      }
    }
  }

  @Nullable
  private static TextRange buildRangeForBraces(@NotNull final ASTNode astNode,
                                               final IElementType lbraceType,
                                               final IElementType rbraceType) {
    // findChildByType takes the first matching direct child, so the fold runs from the first
    // TAG_END to the first END_TAG_START.
    final ASTNode lBrace = astNode.findChildByType(lbraceType);
    final ASTNode rBrace = astNode.findChildByType(rbraceType);

    if (lBrace != null && rBrace != null) {
      final int startOffset = lBrace.getStartOffset() + 1;
      final int rightOffset = rBrace.getStartOffset();
      // Example: TAG_END at 10 and END_TAG_START at 13 give start 11, and 11+1<13 yields range
      // 11..13; with END_TAG_START at 12 there is no fold.
      if (startOffset + 1 < rightOffset) {
        return new TextRange(startOffset, rightOffset);
      }
    }
    return null;
  }

  @Override
  public String getPlaceholderText(@NotNull final ASTNode node) {
    if (node.getElementType() == SmartyTokenTypes.COMMENT) {
      return getFoldedCommentText(node);
    }
    return "...";
  }

  @Override
  public boolean isCollapsedByDefault(@NotNull final ASTNode node) {
    return false;
  }

  /**
   * Trace for "{* hello\n x\n *}": "{" is copied; the first '*' becomes "* "; the space after it
   * is dropped while skipLeadingWs holds; "hello" is copied. The first newline adds "..." and
   * starts skipping; the closing '*' near the end is appended and ends skipping; then "}" is
   * copied, which gives "{* hello...*}".
   */
  private static String getFoldedCommentText(@NotNull ASTNode node) {
    StringBuilder sb = new StringBuilder();
    CharSequence chars = node.getChars();
    boolean skip = false;
    boolean isAfterLeftDelimeter = false;
    boolean skipLeadingWs = true;
    for (int i = 0; i < chars.length(); i++) {
      char c = chars.charAt(i);
      if (!skip) {
        switch (c) {
          case '\t':
          case ' ':
            if (!skipLeadingWs) {
              sb.append(c);
            }
            continue;
          case '\n':
            // A newline reached while the buffer holds 3 characters or fewer is dropped, and the
            // scan goes on into the next line.
            if (sb.length() > 3) {
              sb.append("...");
              skip = true;
            }
            continue;
          case '*':
            if (!isAfterLeftDelimeter) {
              isAfterLeftDelimeter = true;
              sb.append(c).append(' ');
              continue;
            }
        }
        if (isAfterLeftDelimeter) {
          skipLeadingWs = false;
        }
        sb.append(c);
      }

      // Only a '*' among the last two characters ends skipping, so the closing delimiter comes
      // back after "...".
      if (c == '*' && i > chars.length() - 3) {
        sb.append(c);
        skip = false;
      }
    }

    return sb.toString();
  }
}
