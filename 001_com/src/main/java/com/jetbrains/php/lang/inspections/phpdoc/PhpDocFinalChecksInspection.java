/*
 * Reports code that extends a class, or overrides a method, whose PHPDoc carries a final tag. A
 * method check, used through the inherited hierarchy checks, looks at each base and overriding
 * method pair. A separate class check handles a class with exactly one superclass. Both build a
 * message and attach two fixes: one removes the tag and one navigates to the tagged element. Both
 * use getCommentOwner to find which element holds the tag. Names appear in messages only during
 * on-the-fly highlighting.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocFinalChecksInspection extends PhpHierarchyChecksInspection {

  /**
   * Stateless check shared by every run; it returns a problem only when the base method's doc has
   * a final tag.
   */
  private static final MethodCheck DOC_FINAL = new MethodCheck() {
    @Override
    public @NotNull MethodProblem findProblem(final PhpClass clazz, final PhpClass subClass, final PhpClass baseClass,
                                              final Method baseMethod,
                                              final Method subMethod,
                                              final String classAF,
                                              final @NotNull PsiElement node,
                                              final boolean isOnTheFly) {

      final PhpDocTag finalTag = PhpDocUtil.getFinalDocTag(baseMethod);
      if (finalTag != null) {
        // The on-the-fly message includes the overriding method's name; batch runs use a generic
        // wording.
        String message = isOnTheFly
                         ? PhpBundle.message("inspection.message.0.overrides.method.with.final.tag",
                                             subMethod.getName())
                         : PhpBundle.message("inspection.message.overrides.method.with.final.tag");
        // The problem is built only if the tag's comment belongs to a Method inside a class; a tag
        // owned by anything else falls through to an empty result.
        Method commentOwner = ObjectUtils.tryCast(getCommentOwner(finalTag), Method.class);
        if (commentOwner != null && commentOwner.getContainingClass() != null) {
          // The presentable FQN is computed only on the fly; in batch mode null is passed to the
          // fix message.
          final String fqn = isOnTheFly ? PhpLangUtil.toPresentableFQN(commentOwner.getFQN()) : null;
          final String qfMessage = PhpBundle.message("inspection.message.remove.final.tag.from.0", fqn);
          // Registration is wrapped in a callback tied to the base method's class instead of being
          // done here, and it reports on the overriding method's signature with both fixes.
          return new MethodProblem(baseMethod.getContainingClass(), node,
                                   holder -> {
                                     holder.registerProblem(getMethodSignatureDescriptor(subMethod, node, message,
                                                                                         ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                                         isOnTheFly,
                                                                                         LocalQuickFix.from(
                                                                                           new PhpRemoveDocTagQuickFix(finalTag,
                                                                                                                       qfMessage)),
                                                                                         LocalQuickFix.from(
                                                                                           new PhpNavigateToElementQuickFix(
                                                                                             commentOwner))));
                                   });
        }
      }
      // Returned when there is no final tag, or its owner is not a method in a class, so the base
      // class is still recorded without a problem.
      return MethodProblem.empty(baseMethod.getContainingClass());
    }
  };

  @Override
  protected Collection<MethodCheck> getMethodChecks() {
    return List.of(DOC_FINAL);
  }

  @Override
  protected void doCheckClass(final PhpClass clazz, final boolean isOnTheFly, final ProblemsHolder holder) {
    // getOnlyItem yields null unless there is exactly one superclass, so zero or several
    // superclasses skip the check.
    PhpClass superClass = ContainerUtil.getOnlyItem(clazz.getSuperClasses());
    if (superClass == null) return;

    // Anonymous classes have no name identifier, so the whole class is highlighted instead.
    PsiElement identifier = clazz.isAnonymous() ? clazz : clazz.getNameIdentifier();
    if (identifier == null) return;

    PhpDocTag tag = PhpDocUtil.getFinalDocTag(superClass);
    if (tag == null) return;

    // The tag must sit in a doc comment owned by a PhpClass, which is also the target of the
    // navigation fix.
    PhpClass commentOwner = ObjectUtils.tryCast(getCommentOwner(tag), PhpClass.class);
    if (commentOwner == null) return;

    // The class name appears only on the fly and only for named classes; anonymous ones always get
    // the generic message.
    String message = isOnTheFly && !clazz.isAnonymous()
                     ? PhpBundle.message("inspection.message.0.extends.class.with.final.tag", clazz.getName())
                     : PhpBundle.message("inspection.message.extends.class.with.final.tag");
    String qfMessage = isOnTheFly
                       ? PhpBundle.message("inspection.message.remove.final.tag.from.0",
                                           PhpLangUtil.toPresentableFQN(commentOwner.getFQN()))
                       : PhpBundle.message("inspection.message.remove.final.tag");
    holder.problem(identifier, message)
      .fix(new PhpRemoveDocTagQuickFix(tag, qfMessage))
      .fix(new PhpNavigateToElementQuickFix(commentOwner))
      .register();
  }

  /**
   * Searches the tag's ancestors for a PhpDoc comment, stopping at the PHP file, and returns the
   * comment's owner if it is a named element; otherwise it returns null.
   */
  private static @Nullable PhpNamedElement getCommentOwner(PhpDocTag tag) {

    final PhpDocComment comment =
      PhpPsiUtil.getParentByCondition(tag, PhpDocComment.INSTANCEOF, PhpFile.INSTANCEOF);
    if (comment == null) {
      return null;
    }
    return ObjectUtils.tryCast(comment.getOwner(), PhpNamedElement.class);
  }
}
