/*
 * Reports functions and methods with more parameters than a configurable limit, which defaults to
 * 5. Top-level functions and closures are checked in visitPhpFunction, and methods are checked
 * through visitPhpClass, which walks each class's own methods. Constructors can be skipped by a
 * setting.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpTooManyParametersInspection extends PhpInspection {
  /**
   * The count must exceed the limit, so with the default a function with 6 parameters is reported
   * and one with 5 is not.
   */
  private static final int DEFAULT_BRANCH_LIMIT = 5;
  /**
   * Public so the options pane can bind it by the field name "limit"; the pane allows values from
   * 1 to 100.
   */
  public int limit = DEFAULT_BRANCH_LIMIT;
  public boolean ignoreConstructors = true;

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The ids passed to number and checkbox must match the field names exactly, or the settings
    // will not be bound.
    return OptPane.pane(
      OptPane.number("limit", PhpBundle.message("inspection.too.many.parameters.max.number.of.parameters"), 1, 100),
      OptPane.checkbox("ignoreConstructors", PhpBundle.message("inspection.too.many.parameters.ignore.constructors")));
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // looking for toplevel functions here, class methods are processed in visitPhpClass
        if (function instanceof Method) {
          return;
        }

        if (function.getParameters().length > limit) {
          PsiElement nameIdentifier = function.getNameIdentifier();
          if (nameIdentifier != null) {
            holder.registerProblem(nameIdentifier, getMessage());
          }
          else if (function.isClosure()) {
            PsiElement kwFunction = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.kwFUNCTION);
            // only report closures located in the file being inspected
            if (kwFunction != null && (kwFunction.getContainingFile() == holder.getFile())) {
              holder.registerProblem(kwFunction, getMessage());
            }
          }
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Only methods declared in this class are checked, so inherited methods are not reported
        // again for each subclass.
        for (Method method : clazz.getOwnMethods()) {
          processMethod(method, holder);
        }
      }
    };
  }

  private void processMethod(Method method, ProblemsHolder holder) {
    // With the option on, constructors are skipped whatever their parameter count.
    if (ignoreConstructors && PhpRefactoringUtil.isElementConstructor(method)) {
      return;
    }

    if (method.getParameters().length > limit) {
      PsiElement nameIdentifier = method.getNameIdentifier();
      // A method without a name identifier is skipped without a report.
      if (nameIdentifier != null) {
        holder.registerProblem(nameIdentifier, getMessage());
      }
    }
  }

  @InspectionMessage
  public static String getMessage() {
    return PhpBundle.message("inspection.too.many.parameters");
  }
}
