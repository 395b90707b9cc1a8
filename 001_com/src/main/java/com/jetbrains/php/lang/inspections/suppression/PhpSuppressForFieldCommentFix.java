package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuppressForFieldCommentFix extends AbstractPhpSuppressFix {

  /**
   * @param toolId Inspection tool ID to be suppressed.
   */
  public PhpSuppressForFieldCommentFix(@NotNull String toolId) {
    super(toolId, false);
  }

  /**
   * Get the field to suppress the inspection for.
   *
   * @param context Context PsiElement
   * @return Returns the field for suppression, or null.
   */
  @Override
  @Nullable
  public PsiElement getContainer(PsiElement context) {
    return PhpSuppressionUtil.getFieldForSuppression(context);
  }

  /**
   * Adds inspection suppression tag to a field.
   *
   * @param project   Active Project
   * @param element   Active PsiElement
   * @param container Active PsiElement container.
   * @throws IncorrectOperationException Object creation errors.
   */
  @Override
  protected void createSuppression(@NotNull Project project, @NotNull PsiElement element, @NotNull PsiElement container)
    throws IncorrectOperationException {

    // The doc comment is looked up from element, not from container. When none is found, a new
    // comment is attached to container instead.
    PhpDocComment comment = PhpSuppressionUtil.getPhpDocCommentForField(element);
    if (comment != null) {
      PhpSuppressForDocCommentFix.addSuppressTagToComment(comment, getSuppressionTagText());
    }
    else {
      // No PHPDoc comment yet: create one holding the suppression tag
      PhpSuppressionUtil.addCommentWithSuppressionTag(container, getSuppressionTagText());
    }
  }

  /**
   * Gets the fix name text.
   *
   * @return Fix name.
   */
  @Override
  public @NotNull String getText() {
    return PhpBundle.message("suppress.for.field");
  }

  /**
   * Determine if suppress a field comment inspection is available.
   *
   * @param project Active Project
   * @param context Context Element
   * @return TRUE if context PsiElement is valid and has a field to suppress for.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull PsiElement context) {
    // Invalid PSI is rejected before the lookup. Otherwise the fix is offered only when a field
    // for suppression is found.
    return context.isValid() && getContainer(context) != null;
  }
}
