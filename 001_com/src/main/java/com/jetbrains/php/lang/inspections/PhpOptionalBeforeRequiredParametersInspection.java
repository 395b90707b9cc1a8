/*
 * Reports optional parameters that come before a required one in a function or method signature.
 * Standalone functions arrive through visitPhpFunction, and class methods through visitPhpClass
 * walking each class's own methods; both paths feed the same process method. A typed parameter
 * with a null default is reported only as a weak warning.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class PhpOptionalBeforeRequiredParametersInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        process(function, holder);
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        for (Method it : clazz.getOwnMethods()) {
          process(it, holder);
        }
      }
    };
  }

  private static void process(Function function, ProblemsHolder holder) {
    // Promoted constructor fields are removed first, so indices refer to the filtered array: a
    // promoted parameter is never reported and never counts as the last required one.
    final Parameter[] parameters = Arrays.stream(function.getParameters())
      .filter(it -> !(it instanceof PhpPromotedFieldParameterImpl)).toArray(Parameter[]::new);
    if (parameters.length == 0) {
      return;
    }

    // Variadic parameters do not count as required. For ($a = 1, $b, ...$c), lastRequired is 1 and
    // only $a is reported; if no parameter is required, the result is -1 and the loop below does
    // not run.
    final int lastRequired = ContainerUtil.lastIndexOf(Arrays.asList(parameters),
                                                       p -> !p.isOptional() && !p.isVariadic());
    // The loop stops before lastRequired, so optional parameters that follow the last required one
    // are never reported.
    for (int i = 0; i < lastRequired; i++) {
      if (parameters[i].isOptional()) {
        holder.registerProblem(parameters[i],
                               getMessage(),
                               isTypedWithNullDefaultValue(parameters[i])
                               ? ProblemHighlightType.WEAK_WARNING
                               : ProblemHighlightType.WARNING);
      }
    }
  }

  /**
   * Both a non-empty declared type and a null default are required: int $x = null yields true,
   * while an untyped $x = null yields false and gets the full warning.
   */
  private static boolean isTypedWithNullDefaultValue(Parameter param) {
    return !param.getDeclaredType().isEmpty() && PhpLangUtil.isNull(param.getDefaultValue());
  }

  @InspectionMessage
  public static String getMessage() {
    return PhpBundle.message("inspection.optional.before.required");
  }
}
