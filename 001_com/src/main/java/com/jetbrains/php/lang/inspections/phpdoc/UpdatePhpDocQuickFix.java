/*
 * Quick fix that regenerates a function's PHPDoc comment. It takes the doc comment enclosing the
 * problem element, or else the doc comment of the enclosing function. It builds a new comment with
 * `PhpFunctionDocCommentUpdater` and puts it in place of the old one. Fully qualified names in the
 * replacement are then turned into imports.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

public class UpdatePhpDocQuickFix extends PsiUpdateModCommandQuickFix {

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("list.item.update.phpdoc.comment");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // A problem reported on the function itself rather than inside its comment falls through to
    // the function lookup below.
    PhpDocComment original = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
    if (original == null) {
      Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
      if (function != null) {
        original = function.getDocComment();
      }
    }

    if (original != null) {
      Method method = ObjectUtils.tryCast(original.getOwner(), Method.class);
      final PhpFunctionDocCommentUpdater phpFunctionDocCommentUpdater =
        new PhpFunctionDocCommentUpdater(original.getProject(), original, method == null || !method.isAbstract());
      final PhpDocComment newComment = phpFunctionDocCommentUpdater.constructUpdatedComment();
      // A null result leaves the original comment unchanged.
      if (newComment == null) return;

      final PsiElement replacedDocComment = original.replace(newComment);
      // Import conversion runs on the element returned by `replace`, which is the copy now in the
      // file, not on `newComment`.
      PhpDocUtil.replaceFqnsWithImports(replacedDocComment);
    }
  }
}
