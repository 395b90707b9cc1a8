/*
 * Quick fix that builds a PHPDoc comment for the declaration around the flagged token and inserts
 * it in front of that declaration. applyFix maps the token's kind to two elements: the element to
 * document and the anchor to insert before. It then asks PhpDocCommentGenerator for the comment
 * and inserts it. Outside intention preview, it then moves the caret onto a marker inside the
 * inserted range. The two shared instances differ only in the on-the-fly flag handed to the
 * generator.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public final class GeneratePhpDocQuickFix implements LocalQuickFix {

  /**
   * Shared instance that passes false as the on-the-fly flag to
   * PhpDocCommentGenerator.constructDocComment.
   */
  public static final GeneratePhpDocQuickFix INSTANCE = new GeneratePhpDocQuickFix(false);

  /**
   * Shared instance that passes true as the on-the-fly flag to the generator.
   */
  public static final GeneratePhpDocQuickFix ON_THE_FLY = new GeneratePhpDocQuickFix(true);

  private final boolean myOnTheFly;

  private GeneratePhpDocQuickFix(boolean onTheFly) {
    myOnTheFly = onTheFly;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("intention.family.name.generate.phpdoc.comment");
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    PsiElement updateBefore = null;
    PsiElement elementToGenerateDoc = null;
    final IElementType elementType = element.getNode().getElementType();
    // For a name or property-hook keyword, the parent is the declaration; a Field or Constant is
    // lifted one level more, so the enclosing node is both documented and used as the insertion
    // anchor.
    if (elementType == PhpTokenTypes.IDENTIFIER || PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS.contains(elementType)) {
      updateBefore = element.getParent();
      if (updateBefore instanceof Field || updateBefore instanceof Constant) {
        updateBefore = updateBefore.getParent();
      }
      elementToGenerateDoc = updateBefore;
    }
    else if (elementType == PhpTokenTypes.VARIABLE) {
      elementToGenerateDoc = PhpPsiUtil.getParentOfClass(element, true, Field.class);
      if (elementToGenerateDoc != null) {
        updateBefore = elementToGenerateDoc.getParent();
      }
    }
    else if (elementType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE || elementType == PhpTokenTypes.STRING_LITERAL) {
      elementToGenerateDoc = PhpPsiUtil.getParentOfClass(element, true, Constant.class);
      if (elementToGenerateDoc != null) {
        updateBefore = PhpPsiUtil.getParentOfClass(elementToGenerateDoc, Statement.class);
      }
    }

    // Unhandled token kinds, or a missing Field or Constant, leave the anchor null, so nothing
    // changes; a non-null anchor always comes with a non-null element to document.
    if (updateBefore == null) {
      return;
    }
    PhpDocComment docComment = PhpDocCommentGenerator.constructDocComment(project, elementToGenerateDoc, myOnTheFly);
    // The generator may produce no comment, in which case the file is left untouched.
    if (docComment == null) {
      return;
    }
    TextRange rangeToReformat = PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(updateBefore, docComment);
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    // In preview the inserted text lives in the preview copy rather than in the selected editor's
    // document, so the caret is not moved there.
    if (editor != null && !IntentionPreviewUtils.isPreviewElement(element)) {
      PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, rangeToReformat);
    }
  }
}
