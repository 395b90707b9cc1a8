/*
 * Reports static access to a member through a trait name, such as T::foo() or T::$bar, and marks
 * it like a deprecated call. The visitor sends method and field references to
 * createProblemDescriptor along with a lookup function for the enclosing class. That method
 * filters out non-static access, trait-use rules, `::class`, and anything not resolving only to
 * traits. It offers a quick fix to `self` when the enclosing class's own member is the reference's
 * target.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAccessingStaticMembersOnTraitInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method names are looked up directly in the enclosing class.
        doCheck(reference, PhpClass::findMethodByName);
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // Adapts the two-argument field lookup to the finder shape by always passing false.
        doCheck(fieldReference, (containingClass, name) -> containingClass.findFieldByName(name, false));
      }

      // Builds a detached descriptor, then re-registers its message, highlight type and fixes on
      // the holder so they appear in this inspection's results.
      private void doCheck(MemberReference reference, BiFunction<PhpClass, String, PhpClassMember> memberFinder) {
        ProblemDescriptor descriptor = createProblemDescriptor(reference, memberFinder, isOnTheFly);
        if (descriptor != null) {
          holder.registerProblem(reference, descriptor.getDescriptionTemplate(), descriptor.getHighlightType(), (LocalQuickFix[])descriptor.getFixes());
        }
      }
    };
  }

  public static ProblemDescriptor createProblemDescriptor(MemberReference reference, BiFunction<? super PhpClass, ? super String, PhpClassMember> memberFinder, boolean isOnTheFly) {
    // Instance access such as $obj->foo() is never reported.
    if (!reference.isStatic()) {
      return null;
    }

    if (reference instanceof MethodReference && reference.getParent() instanceof PhpTraitUseRule) { // method references inside trait use rules are skipped
      return null;
    }
    if (reference instanceof ClassConstantReference && PhpLangUtil.equalsIgnoreCase("class", reference.getName())) { // Trait::class is allowed
      return null;
    }

    // A dynamic class part like $cls::foo() is not a ClassReference, so it returns null here, as
    // do names PhpLangUtil treats as special.
    ClassReference classReference = ObjectUtils.tryCast(reference.getClassReference(), ClassReference.class);
    if (classReference == null || PhpLangUtil.isClassNameSpecial(classReference.getName())) {
      return null;
    }

    // An empty result means the name did not resolve. If any candidate is not a trait, for example
    // a class and a trait sharing a name, nothing is reported.
    Collection<PhpClass> classes = classReference.multiResolveStrict(PhpClass.class);
    if (classes.isEmpty() || !ContainerUtil.all(classes, PhpClass::isTrait)) {
      return null;
    }

    // The fix is offered only when the enclosing class has a member of that name and the reference
    // resolves to that very member. For example, inside trait T, T::foo() pointing at T's own foo
    // becomes self::foo() without changing its target.
    PhpClass currentClass = PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class);
    PhpClassMember classMember = currentClass != null ? memberFinder.apply(currentClass, reference.getName()) : null;
    LocalQuickFix[] fixes = classMember != null && reference.multiResolveStrict(PhpClassMember.class).contains(classMember)
                            ? new LocalQuickFix[]{LocalQuickFix.from(new PhpReplaceWithSelfClassReferenceQuickFix(classReference))}
                            : LocalQuickFix.EMPTY_ARRAY;
    // LIKE_DEPRECATED renders the reference struck through instead of as an error.
    return InspectionManager.getInstance(reference.getProject()).createProblemDescriptor(
      reference,
      PhpBundle.message("inspection.message.calling.static.trait.member"),
      isOnTheFly,
      fixes,
      ProblemHighlightType.LIKE_DEPRECATED
    );
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Returns PHP 8.1 as the minimum language level for this inspection.
    return PhpLanguageLevel.PHP810;
  }

  /**
   * Its target element is the class part of the reference, not the whole member access.
   */
  private static class PhpReplaceWithSelfClassReferenceQuickFix extends PsiUpdateModCommandAction<ClassReference> {

    private PhpReplaceWithSelfClassReferenceQuickFix(ClassReference classReference) {
      super(classReference);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull ClassReference classReference, @NotNull ModPsiUpdater updater) {
      // Only the class part is swapped, so the member name and any arguments stay unchanged.
      classReference.replace(PhpPsiElementFactory.createClassReference(context.project(), "self"));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.self.access");
    }
  }
}
