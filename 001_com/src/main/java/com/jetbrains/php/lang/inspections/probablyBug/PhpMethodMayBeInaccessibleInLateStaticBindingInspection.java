/*
 * Warns about a static-qualified call to a private method when concrete subclasses declare private
 * methods of the same name. A call qualifies only when it sits in a method of a non-trait class,
 * resolves to a private method, and its enclosing method is not overridden anywhere. The
 * inspection then collects the same-named private methods from subclasses that are not abstract
 * and use no traits, and reports on the call's name if any are found. In on-the-fly mode the
 * report offers navigation: directly to the method when there is exactly one, or through a popup
 * when there are several.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpNavigateToMultipleElementsQuickFixBase;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpMethodMayBeInaccessibleInLateStaticBindingInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Only calls qualified by a static class reference are of interest, and all others return
        // here.
        if (!PhpLangUtil.isStaticReference(reference.getClassReference())) {
          return;
        }

        var containingMethod = PhpPsiUtil.getParentOfClass(reference, Method.class);
        if (containingMethod == null) {
          return;
        }

        var containingClass = containingMethod.getContainingClass();
        if (containingClass == null || containingClass.isTrait()) {
          return;
        }

        var resolvedMethod = ObjectUtils.tryCast(reference.resolve(), Method.class);
        if (resolvedMethod == null || !resolvedMethod.getAccess().isPrivate()) {
          return;
        }

        // If any subclass overrides the enclosing method, the call is not reported.
        // overridingMethodExists stops at the first override it meets.
        if (overridingMethodExists(containingMethod)) {
          return;
        }

        // An empty result means no concrete subclass without trait uses declares a matching
        // private method, so there is nothing to report.
        var overridingMethods = findOverridingNonAbstractClassesWithOverridingPrivateMethod(resolvedMethod);
        if (overridingMethods.isEmpty()) {
          return;
        }

        registerProblem(reference, overridingMethods);
      }

      private void registerProblem(MethodReference reference, Collection<Method> overridingMethods) {
        // getOnlyItem yields the method when exactly one was found and null otherwise. That choice
        // selects both the message form and the kind of quick fix.
        var onlyOverridingMethod = ContainerUtil.getOnlyItem(overridingMethods);
        String message = onlyOverridingMethod != null
                         ? PhpBundle.message("inspection.message.existing.overriding.private.method.may.be.inaccessible.method",
                                             PhpLangUtil.toShortName(onlyOverridingMethod.getFQN()))
                         : PhpBundle
                           .message("inspection.message.existing.overriding.private.method.may.be.inaccessible");
        // Quick fixes are attached only during on-the-fly highlighting, and batch runs get none.
        LocalQuickFix[] fixes = isOnTheFly ? new LocalQuickFix[]{getQuickFix(overridingMethods, onlyOverridingMethod)} : LocalQuickFix.EMPTY_ARRAY;
        ASTNode nameNode = reference.getNameNode();
        // The problem is anchored on the method name, so a reference without a name node is not
        // reported.
        if (nameNode != null) {
          holder.registerProblem(nameNode.getPsi(), message, fixes);
        }
      }
    };
  }

  private static @NotNull LocalQuickFix getQuickFix(Collection<Method> overridingMethods, Method onlyOverridingMethod) {
    return onlyOverridingMethod != null
           ? LocalQuickFix.from(new PhpNavigateToElementQuickFix(onlyOverridingMethod))
           : new PhpNavigateToMultipleMethodsQuickFix(overridingMethods);
  }

  /**
   * Visits subclasses of the resolved method's class that declare a method with the same name. It
   * keeps each private declaration from a class that is neither abstract nor uses traits. The
   * callback returns true so the walk continues through every such subclass, and the set holds
   * each method once.
   */
  private static Collection<Method> findOverridingNonAbstractClassesWithOverridingPrivateMethod(Method method) {
    var containingClass = method.getContainingClass();
    if (containingClass == null) {
      // A method with no containing class has no subclasses to search.
      return Collections.emptyList();
    }

    Collection<Method> res = new HashSet<>();
    PhpClassHierarchyUtils.processMethodInSubclasses((member, subClass, baseClass) -> {
      if (member.getAccess().isPrivate() && !subClass.isAbstract() && !subClass.hasTraitUses()) {
        res.add((Method)member);
      }
      return true;
    }, PhpIndex.getInstance(containingClass.getProject()), method.getName(), containingClass);
    return res;
  }

  private static boolean overridingMethodExists(Method containingMethod) {
    Ref<Boolean> res = new Ref<>(false);
    PhpClassHierarchyUtils.processOverridingMethods(containingMethod, (member, subClass, baseClass) -> {
      res.set(true);
      // because all we care about is the existence check we don't need to find all the methods, so stop the process:
      return false;
    });

    return res.get();
  }

  private static class PhpNavigateToMultipleMethodsQuickFix extends PhpNavigateToMultipleElementsQuickFixBase {
    private final Collection<SmartPsiElementPointer<Method>> myMethods;

    private PhpNavigateToMultipleMethodsQuickFix(Collection<Method> methods) {
      // The methods are held through smart pointers so the fix can still locate them after the
      // file changes. applyFix drops any pointer that no longer resolves.
      myMethods = ContainerUtil.map(methods, method -> SmartPointerManager.createPointer(method));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.navigate.to.possibly.inaccessible.methods");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      List<Method> methods = myMethods.stream().map(SmartPsiElementPointer::getElement).filter(Objects::nonNull).collect(Collectors.toList());
      // The popup is anchored at the problem's start element and lists only the methods that still
      // resolve.
      showPopup(descriptor.getStartElement(), methods, PhpBundle.message("overriding.private.methods"));
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The preview is a fixed description, because the fix only navigates and edits nothing.
      return new IntentionPreviewInfo.Html(PhpBundle.message("shows.list.of.child.classes.with.inaccessible.methods"));
    }
  }
}
