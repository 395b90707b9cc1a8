/*
 * Reports methods whose declaration does not match an inherited method, for projects below PHP
 * 8.0. For each own method of a visited class, it walks the super methods and compares each
 * declaration with the overriding method. Each incompatible pair becomes a MethodProblem whose
 * registration is deferred. Each compatible pair becomes an empty MethodProblem. All of them are
 * merged through chooseProblemWithApplicableStrictness into one Ref. After the walk, only the
 * chosen problem is registered with the holder. The message names the super method when the check
 * runs on the fly; in batch mode it uses a general wording.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection.Compatibility;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection.MethodProblem;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpSignatureMismatchDuringInheritanceInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // From PHP 8.0 on, the visitor returns before examining any method.
        if (PhpLanguageLevel.current(clazz.getProject()).isAtLeast(PhpLanguageLevel.PHP800)) return;
        for (Method method: clazz.getOwnMethods()) {
          String name = method.getName();
          // Constructors, matched by PhpLangUtil.equalsMethodNames, and methods declared only in
          // PHPDoc are skipped.
          if (PhpLangUtil.equalsMethodNames(name, "__construct") || method instanceof PhpDocMethod){
            continue;
          }
          PhpClass containingClass = method.getContainingClass();
          PsiElement node = method.getNameIdentifier();
          // The method is skipped if it has no containing class, sits in a trait, or has no name
          // to highlight. It is also skipped if its name matches the class name ignoring case, as
          // in a class Foo with a method foo().
          if (containingClass == null || containingClass.isTrait() || node == null || name.equalsIgnoreCase(containingClass.getName())) continue;

          // Holds the problem picked across super methods by strictness; problems from different
          // classes on different elements are kept together.
          Ref<MethodProblem> methodProblem = new Ref<>(null);

          PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
            // Super methods declared in PHPDoc or in traits are ignored, and the walk continues.
            if (superMethod instanceof PhpDocMethod) return true;
            PhpClass superContainingClass = superMethod.getContainingClass();
            if (superContainingClass == null || superContainingClass.isTrait()) return true;

            // result.first gives the compatibility verdict. result.second is the parameter found
            // at fault, or null, in which case the method name is used.
            Pair<Compatibility, Parameter> result = PhpHierarchyChecksInspection.checkDeclarationsCompatibility(superMethod, method);
            PsiElement target = result.second != null ? result.second : node;
            // Returning false stops the walk. Whatever methodProblem holds so far is still
            // registered below.
            if (target.getContainingFile() != holder.getFile()) {
              return false;
            }
            if (!result.first.isCompatible()) {
              String descriptionTemplate = getDescriptionTemplate(superMethod, superContainingClass);

              // A fault in a parameter gets a plain descriptor on that parameter. Otherwise the
              // signature descriptor from PhpHierarchyChecksInspection is built for the method
              // name.
              ProblemDescriptor descriptor = result.second != null
                                             ? InspectionManager.getInstance(result.second.getProject())
                                               .createProblemDescriptor(result.second, descriptionTemplate, isOnTheFly,
                                                                        LocalQuickFix.EMPTY_ARRAY,
                                                                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
                                             : PhpHierarchyChecksInspection.getMethodSignatureDescriptor(method, node, descriptionTemplate,
                                                                                 ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly);

              // The lambda lets result.first decide how to register the descriptor. It runs only
              // if this problem is the one chosen at the end.
              MethodProblem problem =
                new MethodProblem(superMethod.getContainingClass(), descriptor.getPsiElement(),
                                  holder1 -> result.first.registerProblem(holder1, descriptor));

              methodProblem.set(PhpHierarchyChecksInspection.chooseProblemWithApplicableStrictness(methodProblem.get(), problem));
            }
            else {
              // A compatible super method still takes part in the choice, as an empty problem for
              // its class.
              methodProblem.set(PhpHierarchyChecksInspection
                                  .chooseProblemWithApplicableStrictness(methodProblem.get(),
                                                                         MethodProblem.empty(superMethod.getContainingClass())));
            }
            // Every super method that reaches this point is checked; returning true continues
            // the search.
            return true;
          });
          // Nothing is registered when no super method was checked or when the chosen problem has
          // no registrar.
          if (methodProblem.get() != null && methodProblem.get().myProblemRegistar != null) {
            methodProblem.get().myProblemRegistar.accept(holder);
          }
        }
      }

      private @InspectionMessage String getDescriptionTemplate(Method superMethod, PhpClass superContainingClass) {
        // On the fly, the message names the super method built from the method and its class. In
        // batch mode, the generic super-compatibility message is used.
        if (isOnTheFly) {
          String superName = PhpHierarchyChecksInspection.buildSuperName(superMethod, superContainingClass);
          return PhpBundle.message("inspection.message.declaration.should.be.compatible.with", superName);
        }
        return  PhpBundle.message("inspection.message.declaration.should.be.compatible.with.super");
      }
    };
  }
}
