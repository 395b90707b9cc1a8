package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

public class PhpSuppressForFunctionCommentFix extends AbstractPhpSuppressFix {

  /**
   * Constants for fix names.
   */
  @IntentionName
  public static final String FUNCTION_NAME = PhpBundle.message("suppress.for.function");
  @IntentionName
  public static final String METHOD_NAME = PhpBundle.message("suppress.for.method");

  /**
   * @param toolId Inspection tool ID to be suppressed.
   */
  public PhpSuppressForFunctionCommentFix(String toolId) {
    super(toolId, false);
  }

  /**
   * Get context topmost function or method.
   *
   * @param context Context PsiElement.
   * @return Topmost function or method.
   */
  @Override
  public PsiElement getContainer(PsiElement context) {
    return PhpSuppressionUtil.getTopmostFunction(context);
  }

  /**
   * Adds inspection suppression tag to a function.
   *
   * @param project   Active Project
   * @param element   Active PsiElement
   * @param container Function or method container.
   * @throws IncorrectOperationException Object creation errors.
   */
  @Override
  protected void createSuppression(@NotNull Project project, @NotNull PsiElement element, @NotNull PsiElement container)
    throws IncorrectOperationException {
    // Relies on getContainer having returned a Function for this context.
    Function function = (Function)container;
    // Only a PhpDocComment that is the directly preceding PSI sibling is reused. Anything else
    // there leads to a new comment.
    PhpDocComment comment = ObjectUtils.tryCast(function.getPrevPsiSibling(), PhpDocComment.class);
    if (comment != null) {
      PhpSuppressForDocCommentFix.addSuppressTagToComment(comment, getSuppressionTagText());
    }
    else {
      PhpSuppressionUtil.addCommentWithSuppressionTag(function, getSuppressionTagText());
    }
  }

  /**
   * Determine if suppress a function/method comment inspection is available.
   *
   * @param project Active Project
   * @param context Context Element
   * @return TRUE if context PsiElement is valid and lies in a function or method.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull PsiElement context) {
    // Invalid PSI is never offered the fix.
    if (!context.isValid()) return false;
    PsiElement container = getContainer(context);
    if (container == null) return false;
    // Side effect: the displayed fix text is set here, choosing the method or function wording by
    // the kind of container found.
    setText(container instanceof Method ? METHOD_NAME : FUNCTION_NAME);
    return true;
  }
}
