/*
 * Wraps selected HTML in PHP alternative-syntax if, while or for blocks. getElementsToSurround
 * trims whitespace from both ends of the selection and lifts each end leaf to a tag, text,
 * attribute value or non-XML element. It returns that pair when they share a parent, otherwise
 * their common ancestor. The shared surrounders then wrap everything from the first returned
 * element to the last.
 */
package com.jetbrains.php.surroundWith.inHtml;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.IXmlTagElementType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Surround HTML with control structures (if/while/for).
 */
public final class PhpInHtmlSurroundDescriptor implements SurroundDescriptor {
  /**
   * In each template, #BODY# is replaced by the selected text and $caret marks where the caret
   * lands, inside the condition.
   */
  public static final Surrounder IF_SURROUNDER = PhpInHtmlSurrounderBase.createSurrounder("<? if(): >...<? endif ?>", "<?php if($caret):?>\n#BODY#\n<?php endif ?>");
  public static final Surrounder WHILE_SURROUNDER = PhpInHtmlSurrounderBase.createSurrounder("<? while(): >...<? endwhile ?>", "<?php while($caret): ?>\n#BODY#\n<?php endwhile ?>");
  public static final Surrounder FOR_SURROUNDER = PhpInHtmlSurrounderBase.createSurrounder("<? for(): >...<? endfor ?>", "<?php for($caret;;): ?>\n#BODY#\n<?php endfor ?>");
  private static final Surrounder[] CONTROL_STATEMENT_SURROUNDERS = { IF_SURROUNDER, WHILE_SURROUNDER, FOR_SURROUNDER };

  @Override
  public PsiElement@NotNull [] getElementsToSurround(PsiFile file, int startOffset, int endOffset) {
    FileViewProvider viewProvider = file.getViewProvider();
    TextRange adjustedRange = narrowDown(viewProvider, startOffset, endOffset);
    if (adjustedRange != null) {
      // The end lookup uses the end minus one because the range end is exclusive.
      PsiElement startElement = viewProvider.findElementAt(adjustedRange.getStartOffset(), HTMLLanguage.INSTANCE);
      PsiElement endElement = viewProvider.findElementAt(adjustedRange.getEndOffset() - 1, HTMLLanguage.INSTANCE);
      if (startElement != null && endElement != null) {
        startElement = findSuitableParent(startElement);
        endElement = findSuitableParent(endElement);

        // Only the two ends are returned, but the surrounder spans from the first to the last, so
        // the siblings between them are wrapped too.
        if (startElement.getParent() == endElement.getParent()) {
          return new PsiElement[] {startElement, endElement};
        }
        else {
          // Ends at different depths, such as a tag and text inside a nested tag, fall back to the
          // nearest element that contains both.
          PsiElement commonParent = PsiTreeUtil.findCommonParent(startElement, endElement);
          return new PsiElement[] { commonParent };
        }
      }
    }
    return PsiElement.EMPTY_ARRAY;
  }

  @Nullable
  private static TextRange narrowDown(@NotNull FileViewProvider viewProvider, int startOffset, int endOffset) {
    int newStartOffset = startOffset;
    int newEndOffset = endOffset;
    PsiElement startElement = viewProvider.findElementAt(startOffset, HTMLLanguage.INSTANCE);
    if (startElement instanceof PsiWhiteSpace) {
      newStartOffset = startElement.getTextRange().getEndOffset();
    }
    PsiElement endElement = viewProvider.findElementAt(endOffset - 1, HTMLLanguage.INSTANCE);
    if (endElement instanceof PsiWhiteSpace) {
      newEndOffset = endElement.getTextRange().getStartOffset();
    }
    return newStartOffset < newEndOffset ? new TextRange(newStartOffset, newEndOffset) : null;
  }

  @NotNull
  private static PsiElement findSuitableParent(@NotNull PsiElement element) {
    PsiElement curr = element;
    while (curr != null && !(curr instanceof PsiFile)) {
      IElementType currType = curr.getNode().getElementType();
      if (currType instanceof IXmlTagElementType ||
          currType == XmlElementType.XML_TEXT || currType == XmlElementType.HTML_RAW_TEXT ||
          currType == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN || !curr.getLanguage().isKindOf(XMLLanguage.INSTANCE)) {
        return curr;
      }
      curr = curr.getParent();
    }
    return element;
  }

  @Override
  public Surrounder@NotNull [] getSurrounders() {
    return CONTROL_STATEMENT_SURROUNDERS;
  }

  @Override
  public boolean isExclusive() {
    return false;
  }
}
