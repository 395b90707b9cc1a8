/*
 * Flags a variable passed as a call argument when nothing accessed it earlier and it has an empty
 * global type, provided every resolved callee maps it to a by-reference parameter whose declared
 * type is not convertible from null. doCheck filters the arguments. checkNullTypeParameter
 * resolves the call and maps the argument to a parameter in each candidate function. The static
 * helpers decide null convertibility and first access through control flow. Reports reuse the
 * undefined-variable fixes for the argument's scope.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedVariableInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpNullIsNotCompatibleWithParameterInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        doCheck(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        doCheck(reference);
      }

      private void doCheck(FunctionReference reference) {
        List<PsiElement> arguments = Arrays.asList(reference.getParameters());
        // The index i is the argument position, which getMappedParam turns into a parameter of
        // each candidate.
        for (int i = 0; i < arguments.size(); i++) {
          // Only a plain variable read here before any earlier access and with an empty global
          // type is checked; foo($x) with $x never touched earlier qualifies.
          if (arguments.get(i) instanceof Variable
              && isFirstAccessAtCurrentRead((Variable)arguments.get(i))
              && ((Variable)arguments.get(i)).getGlobalType().isEmpty()) {
            checkNullTypeParameter(reference, arguments, i);
          }
        }
      }

      private void checkNullTypeParameter(FunctionReference reference, List<PsiElement> arguments, int i) {
        // A call can resolve to several functions, so one mapped parameter is gathered per
        // candidate; a candidate where the argument maps to no parameter contributes null.
        List<Parameter> parameters = Arrays.stream(reference.multiResolve(false))
          .map(result -> (Function)ObjectUtils.tryCast(result.getElement(), Function.class))
          .filter(Objects::nonNull).map(f -> getMappedParam(arguments, i, f))
          .collect(Collectors.toList());
        // Reports only when there is at least one candidate and each maps the argument to a
        // by-reference parameter not convertible from null; a single null entry or convertible
        // parameter suppresses the problem.
        if (!parameters.isEmpty() &&
            ContainerUtil.all(parameters, p -> p != null && p.isPassByRef() && !isParamConvertibleFromNull(p))) {
          // With a single candidate the message names that parameter's resolved type; with several
          // a generic message is used.
          var message = parameters.size() == 1
                        ? PhpBundle.message("inspection.wrong_param_type", "null", parameters.get(0).getGlobalType().toStringResolved())
                        : PhpBundle.message("parameter.type.is.not.convertible.from.null");
          holder.registerProblem(arguments.get(i), message,
                                 PhpUndefinedVariableInspection.getUndefinedFixes(arguments.get(i), PhpPsiUtil.getScopeHolder(arguments.get(i)),
                                                                                  isOnTheFly));
        }
      }
    };
  }

  private static boolean isParamConvertibleFromNull(Parameter param) {
    var declType = PhpStrictTypeCheckingInspection.getDeclaredType(param).global(param.getProject());
    // A parameter with no declared type counts as convertible from null and so never triggers a
    // report.
    return declType.isEmpty() ||
           PhpParamsInspection.isCallTypeConvertibleFromDeclaredType(PhpType.NULL, declType, PhpIndex.getInstance(param.getProject()));
  }

  private static Parameter getMappedParam(List<PsiElement> arguments, int argumentIndex, Function f) {
    return PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), argumentIndex);
  }

  private static boolean isFirstAccessAtCurrentRead(Variable argument) {
    // Variables resolving to a parameter of the enclosing function are excluded.
    if (ContainerUtil.exists(argument.resolveLocal(), Parameter.class::isInstance)) return false;
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(argument, PhpAccessVariableInstruction.class);
    // Without a control-flow access instruction the question cannot be answered, so the argument
    // is not checked.
    if (instruction == null) return false;
    Ref<Boolean> res = new Ref<>(true);
    // Any earlier access to the variable clears the flag and stops the walk; the flag stays true
    // only if none is found.
    PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        res.set(false);
        return false;
      }
    });
    return res.get();
  }
}
