package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public class PhpSuppressForDocCommentFix extends AbstractPhpSuppressFix {
  /**
   * Constant for the fix name.
   */
  @IntentionName
  public static final String NAME = PhpBundle.message("suppress.for.phpdoc.comment");

  /**
   * @param toolId Inspection tool ID to be suppressed.
   */
  public PhpSuppressForDocCommentFix(String toolId) {
    super(toolId, false);
  }

  /**
   * Fix name.
   *
   * @return Returns the fix name.
   */
  @Override
  public @NotNull String getText() {
    return NAME;
  }

  /**
   * Get a DocBlock comment wrapper for a comment element.
   *
   * @param context Comment PsiElement
   * @return Parent DocBlock comment of this comment.
   */
  @Override
  public PsiElement getContainer(PsiElement context) {
    return PhpPsiUtil.getParentOfClass(context, PhpDocComment.class);
  }

  /**
   * Adds inspection suppression tag to the DocBlock comment.
   *
   * @param project   Active Project
   * @param element   Active PsiElement
   * @param container Parent PsiElement
   * @throws IncorrectOperationException Object creation errors.
   */
  @Override
  protected void createSuppression(@NotNull Project project, @NotNull PsiElement element, @NotNull PsiElement container)
    throws IncorrectOperationException {
    // The tag goes inside the existing doc comment (the container), so no new comment is created,
    // unlike in the base class.
    addSuppressTagToComment(container, getSuppressionTagText());
  }

  /**
   * Inserts the suppression tag, preceded by a new line, before the end of the given comment.
   */
  static void addSuppressTagToComment(@NotNull PsiElement docComment, String suppressionText) {
    // The tag is built by parsing a throwaway doc comment on a dummy function; that parse also
    // provides the "\n" whitespace in front of the tag.
    PhpDocTag suppressionDocTag = PhpPsiElementFactory.createPhpPsiFromText(
      docComment.getProject(),
      PhpDocTag.class,
      "/**\n* " + suppressionText + "*/\nfunction a() {}");

    PsiWhiteSpace newLineBeforeDocTag = (PsiWhiteSpace)PhpPsiUtil.getPrevSiblingByCondition(
      suppressionDocTag,
      element -> element instanceof PsiWhiteSpace && element.getText().equals("\n"));

    // Without a "\n" whitespace before the parsed tag there is no range to copy, so nothing is
    // added.
    if (newLineBeforeDocTag == null) {
      return;
    }

    // Copies the newline through the tag and places it before the comment's last child, so the tag
    // sits on its own line at the end.
    docComment.addRangeBefore(newLineBeforeDocTag, suppressionDocTag, docComment.getLastChild());
  }
}
