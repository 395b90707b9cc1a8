/*
 * Reports @inheritDoc tags, matched case-insensitively, that have nothing to inherit from, each
 * with a quick fix that removes the tag. On a class, the tag is accepted when some superclass has
 * a doc comment or when a supertype name fails to resolve. On an owner that is neither a class nor
 * a class member, the tag is always reported. On a member, the hierarchy is searched for the same
 * member: a documented super member accepts the tag, and when no super member is found, an
 * unresolved supertype of the containing class also suppresses the report.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInappropriateInheritDocUsageInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpDocTag(final PhpDocTag tag) {
        if (StringUtil.equalsIgnoreCase("@inheritDoc", tag.getName())) {

          // Tags outside a doc comment, or in a comment with no owner, are ignored.
          PhpDocComment comment = PhpPsiUtil.getParentOfClass(tag, PhpDocComment.class);
          if (comment == null) {
            return;
          }
          PsiElement owner = comment.getOwner();
          if (owner == null) return;

          PhpRemoveDocTagQuickFix removeDocTagFix =
            new PhpRemoveDocTagQuickFix(tag, PhpBundle.message("php.remove.doc.tag.quick.fix.family.name", tag.getName()));

          if (owner instanceof PhpClass) {
            if (!(unresolvedSuperClassExist((PhpClass)owner) || hasSuperClassWithDocComment((PhpClass)owner))) {
              holder.registerProblem(tag,
                                     PhpBundle.message(
                                       "inspection.php.inappropriate.inherit.doc.usage.class.description"),
                                     LocalQuickFix.from(removeDocTagFix));
            }
            return;
          }
          else if (!(owner instanceof PhpClassMember)) {
            holder.registerProblem(tag,
                                   PhpBundle.message("inspection.php.inappropriate.inherit.doc.usage.description2"),
                                   LocalQuickFix.from(removeDocTagFix));
            return;
          }

          final PhpClass containingClass = ((PhpClassMember)owner).getContainingClass();
          if (containingClass == null) return;

          // A null result with an unresolved supertype is left unreported, because the inherited
          // member could be declared in the type that failed to resolve.
          Boolean hasSuperMemberWithDocComment = hasSuperMemberWithDocComment((PhpClassMember)owner);
          if (hasSuperMemberWithDocComment == null && unresolvedSuperClassExist(containingClass)) return;

          // Both FALSE, a super member without a doc comment, and null with every supertype
          // resolved are reported.
          if (hasSuperMemberWithDocComment != Boolean.TRUE) {
            holder.registerProblem(tag, PhpBundle.message("inspection.php.inappropriate.inherit.doc.usage.description"), LocalQuickFix.from(removeDocTagFix));
          }
        }
      }
    };
  }

  /**
   * Stops at the first superclass that has a doc comment by returning false from the processor.
   */
  private static boolean hasSuperClassWithDocComment(@NotNull PhpClass owner) {
    Ref<Boolean> hasSuperClassWithDocComment = new Ref<>(false);
    PhpClassHierarchyUtils.processSuperWithoutMixins(owner, false, true, superClass -> {
      if (superClass.getDocComment() != null) {
        hasSuperClassWithDocComment.set(true);
        return false;
      }
      return true;
    });
    return hasSuperClassWithDocComment.get();
  }

  /**
   * True when a class names a parent, interfaces or traits but none of that kind resolves, for
   * example a parent name with no resolved superclass. An interface or trait list that resolves
   * only in part does not count.
   */
  private static boolean unresolvedSuperClassExist(PhpClass containingClass) {
    return (containingClass.getSuperName() != null && containingClass.getSuperClass() == null) ||
           (containingClass.getInterfaceNames().length > 0 && containingClass.getImplementedInterfaces().length == 0) ||
           (containingClass.getTraitNames().length > 0 && containingClass.getTraits().length == 0);
  }

  /*
   * Returns TRUE if super-class member with doc-comment found.
   * Returns FALSE if super-class member is found, but it has no doc-comment.
   * Returns NULL if super-class member isn't found.
   */
  @Nullable
  private static Boolean hasSuperMemberWithDocComment(PhpClassMember memberOwner) {
    Ref<Boolean> hasSuperDocComment = new Ref<>();
    Ref<Boolean> hasSuperMethod = new Ref<>(false);
    // hasSuperDocComment stays null until a documented super member is seen, and the processor
    // keeps walking until then; hasSuperMethod records that any super member was visited.
    PhpClassHierarchyUtils.processSuperMembers(memberOwner, (superMember, subClass, baseClass) -> {
      hasSuperMethod.set(true);
      if (superMember.getDocComment() != null) {
        hasSuperDocComment.set(true);
      }
      return hasSuperDocComment.get() != Boolean.TRUE;
    });
    return hasSuperDocComment.isNull() && hasSuperMethod.get() ? Boolean.FALSE : hasSuperDocComment.get();
  }
}
