package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Extends the selection of a PHPDoc type to the whole type it is a part of ("A" in "A|B|null" grows to all three).
 */
public abstract class BasicPhpDocTypeSelectioner extends ExtendWordSelectionHandlerBase {
  /** The doc types that are children of the parent, in order. */
  protected abstract PsiElement[] getDocTypes(PsiElement parent);

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = super.select(e, editorText, cursorOffset, editor);
    PsiElement parent = e.getParent();
    // A null parent adds nothing.
    PsiElement[] types = parent == null ? null : getDocTypes(parent);
    // A single type is already covered by the usual word selection, so only two or more types add
    // a range.
    if (types != null && types.length > 1) {
      // Spans from the first type's start to the last type's end, so "A|B|null" takes in the '|'
      // separators.
      result.add(new TextRange(types[0].getTextRange().getStartOffset(), types[types.length - 1].getTextRange().getEndOffset()));
    }
    return result;
  }
}
