/*
 * Extend-selection handler that adds ranges for a namespace declaration's name on top of those
 * from the base selectioner. From the selected element it looks for an enclosing PhpNamespace,
 * using Statement.INSTANCEOF as the second condition, then takes the PhpNamespaceReference just
 * before the namespace's name identifier. One range is added for each reference in it, each
 * running from the reference start to that reference's end, and a last range spans the reference
 * and the identifier.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.editor.selection.BasicPhpNamespaceNameSelectioner;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpNamespaceNameSelectioner extends BasicPhpNamespaceNameSelectioner {
  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    // Extra ranges are appended to the list returned by the base selectioner.
    List<TextRange> textRanges = super.select(e, editorText, cursorOffset, editor);

    PhpNamespace ns = PhpPsiUtil.getParentByCondition(e, PhpNamespace.INSTANCEOF, Statement.INSTANCEOF);
    // Without an enclosing namespace only the base ranges are returned.
    if (ns != null) {
      PsiElement identifier = ns.getNameIdentifier();
      if (identifier != null) {
        // Only an element immediately before the identifier counts, since getPrevSibling returns
        // the raw sibling.
        PsiElement sibling = identifier.getPrevSibling();
        if (sibling instanceof PhpNamespaceReference) {
          int startOffset = sibling.getTextOffset();
          for (PsiReference ref : sibling.getReferences()) {
            // Range ends are relative to the element, so they are added to startOffset; a
            // reference at offset 10 whose range ends at 3 gives the range 10 to 13.
            TextRange range = ref.getRangeInElement();
            // text refs inside reference
            textRanges.add(new TextRange(startOffset, startOffset + range.getEndOffset()));
          }
          //reference and namespace
          textRanges.add(new TextRange(startOffset, identifier.getTextOffset() + identifier.getTextLength()));
        }
      }
    }
    return textRanges;
  }
}
