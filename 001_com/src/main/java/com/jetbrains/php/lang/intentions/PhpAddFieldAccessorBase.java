/*
 * Base for intentions that generate accessor methods for a PHP field. The action is offered only
 * when several checks all pass: the workaround check, a containing class that exists and is not an
 * interface, a field that is not a constant, and the subclass's isAvailable test. When run, invoke
 * asks the subclass's createAccessors for method data and inserts each generated method into its
 * target class. A generated doc comment is kept unless it is judged redundant.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpRedundantDocCommentInspection;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpAddFieldAccessorBase extends PsiUpdateModCommandAction<Field> {

  PhpAddFieldAccessorBase() {
    super(Field.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull Field element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    if (isApplicableToContainingClass(element)) {
      if (!element.isConstant() && isAvailable(element)) {
        return Presentation.of(getFamilyName());
      }
    }

    return null;
  }

  /**
   * A field with no containing class is rejected as well, so subclasses' isAvailable only ever
   * sees fields of a class or trait-like container, never of an interface.
   */
  private static boolean isApplicableToContainingClass(@NotNull Field field) {
    PhpClass phpClass = field.getContainingClass();
    return phpClass != null && !phpClass.isInterface();
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Field parent, @NotNull ModPsiUpdater updater) {
    var accessors = createAccessors(parent);
    // The generated array may hold null entries; these are skipped and produce no method.
    for (int i = 0; i < accessors.length; i++) {
      PhpAccessorMethodData accessor = accessors[i];
      if (accessor != null) {
        PhpDocComment docComment = isDocCommentRedundant(accessor) ? null : accessor.getDocComment();
        PsiElement addedAccessor = PhpCodeEditUtil.insertClassMemberWithPhpDoc(accessor.getTargetClass(), accessor.getMethod(), docComment);
        // The caret moves only for index 0, so if the first entry is null the caret is not moved
        // at all.
        if (i == 0) {
          updater.moveCaretTo(addedAccessor);
        }
      }
    }
  }

  /**
   * A missing doc comment or missing method counts as redundant, which makes invoke insert the
   * method with a null doc comment.
   */
  private static boolean isDocCommentRedundant(PhpAccessorMethodData accessor) {
    Method method = accessor.getMethod();
    if (accessor.getDocComment() == null || method == null) return true;
    return PhpRedundantDocCommentInspection.isRedundantFunctionDocComment(method.getProject(), method, accessor.getDocComment());
  }

  protected abstract PhpAccessorMethodData[] createAccessors(Field element);

  protected abstract boolean isAvailable(Field element);
}
