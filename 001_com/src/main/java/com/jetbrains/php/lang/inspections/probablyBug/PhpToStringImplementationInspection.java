/*
 * Reports values that PHP converts to string implicitly when their type may not define __toString.
 * The visitor supplies each such element. The element's inferred type is resolved globally with
 * null removed. A problem is registered only when checkType rejects the type and data flow
 * analysis cannot show that __toString is defined there. checkType's verdict depends on
 * STRICT_MODE: by default one convertible type is enough, while strict mode requires every type to
 * be convertible.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedMethodInspection;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpToStringImplementationInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpToStringImplementationVisitor() {
      @Override
      protected void checkImplementation(@NotNull PsiElement element) {
        Project project = holder.getProject();
        PhpType completedType = getToStringElementType(element).global(project).filterNull();
        // The access instruction ties the element to the control flow graph; without one, the
        // reachability check is skipped and the type check alone decides.
        PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(
          (PhpPsiElement)element,
          PhpAccessInstruction.class
        );

        if (!checkType(completedType, PhpIndex.getInstance(project)) &&
            (instruction == null ||
             PhpUndefinedMethodInspection.findDfaReachability(element, "__toString", instruction) != PhpUndefinedMethodInspection.Reachability.DEFINED)) {
          holder.registerProblem(
            element,
            PhpBundle.message("inspection.method.to.string.is.not.implemented", completedType)
          );
        }
      }
    };
  }

  /**
   * Ambiguous or incomplete types are accepted to avoid guessing. For Foo|Bar, where only Foo has
   * __toString, non-strict mode returns true at Foo, while strict mode returns false at Bar. An
   * empty type list returns STRICT_MODE itself.
   */
  private boolean checkType(@NotNull PhpType phpType, @NotNull PhpIndex index) {
    if (phpType.isAmbiguous()) return true;
    if (!phpType.isComplete()) return true;
    for (String type : phpType.getTypes()) {
      // Unresolved and primitive types such as int count as convertible without looking up any
      // class.
      boolean canBeConverted = PhpType.isUnresolved(type) ||
                               PhpType.isPrimitiveType(type) ||
                               hasToStringImplementation(index.getAnyByFQN(type));
      if (canBeConverted && !STRICT_MODE) {
        return true;
      }
      if (!canBeConverted && STRICT_MODE) {
        return false;
      }
    }
    return STRICT_MODE;
  }

  /**
   * An empty collection, meaning no class was found for the FQN, counts as implemented. Among
   * classes sharing the FQN, one match is enough.
   */
  private static boolean hasToStringImplementation(final Collection<PhpClass> classes) {
    if (classes.isEmpty()) {
      return true;
    }
    for (PhpClass clazz : classes) {
      // have "__toString" method
      if (clazz.findMethodByName("__toString") != null) {
        return true;
      }
      // are abstract, and at least one child have "__toString" method
      if (clazz.isAbstract() && childWithToStringExists(clazz)) {
        return true;
      }
    }
    return false;
  }

  private static boolean childWithToStringExists(PhpClass clazz) {
    // Searches the index for any subclass whose own members include __toString.
    return PhpIndex.getInstance(clazz.getProject()).subclassExists(clazz, c -> c.findMethodByName("__toString") != null);
  }

  //******************************
  //Configuring options
  //*******************************

  public boolean STRICT_MODE = false;

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The checkbox is bound to the public field by the name "STRICT_MODE", so renaming the field
    // breaks the option.
    return OptPane.pane(OptPane.checkbox("STRICT_MODE", PhpBundle.message("inspection.method.to.string.is.not.implemented.strict.mode")));
  }
}
