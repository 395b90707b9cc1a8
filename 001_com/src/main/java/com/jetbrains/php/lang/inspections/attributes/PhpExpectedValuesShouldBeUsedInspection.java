/*
 * Reports PHP expressions whose value is not one of the values an attribute declares as expected
 * for the variable, parameter, return or compared expression they are paired with. The visitor
 * turns assignments, equality comparisons, switch and match arms, call and constructor arguments,
 * attribute arguments and return statements into (target, value) pairs. Each pair goes through the
 * check overloads, which read the attribute-sourced expected values from the registry and test the
 * value with mayMatchExpectedArguments. A mismatch registers one problem carrying one replace
 * quick fix per expected value, and the inspection needs PHP 8.0 or later.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsRegistry;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpExpectedValuesShouldBeUsedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // Assignments query a different registry instance from every other check, which all go
        // through the two-argument overload and the default INSTANCE.
        check(assignmentExpression.getVariable(), assignmentExpression.getValue(),
              PhpExpectedFunctionArgumentsRegistry.INSTANCE_WITHOUT_ASSIGNED_VALUES);
      }

      @Override
      public void visitPhpBinaryExpression(final BinaryExpression expression) {
        if (PhpTokenTypes.tsCOMPARE_EQUALITY_OPS.contains(expression.getOperationType())) {
          PsiElement left = expression.getLeftOperand();
          PsiElement right = expression.getRightOperand();
          // The left operand is tried as the target first; the reverse is tried only when nothing
          // was reported, so one comparison yields at most one problem. check also returns false
          // when the left side simply has no expected values.
          if (!check(left, right)) {
            check(right, left);
          }
        }
      }

      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        PsiElement argument = switchStatement.getArgument();
        for (PhpCase aCase : switchStatement.getCases()) {
          check(argument, aCase.getArgument());
        }
      }

      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        PhpExpression argument = matchExpression.getArgument();
        // Every arm condition of the match is compared with the single match subject, just as
        // switch cases are above.
        for (PhpExpression condition : PhpMatchExpressionImpl.getAllConditions(matchExpression)) {
          check(argument, condition);
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        List<PhpExpectedFunctionArgument> expectedReturnValues = getFromAttributes(
          PhpExpectedFunctionArgumentsRegistry.INSTANCE.getValues(function)
        );
        // The control-flow walk runs only for functions that declare at least one
        // attribute-sourced expected return value.
        if (!expectedReturnValues.isEmpty()) {
          PhpControlFlowUtil.processFlow(function.getControlFlow(),
                                         new PhpExpectedReturnValuesProcessor(this, expectedReturnValues));
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(reference, reference.getParameters());
      }

      // Shared by function calls, method calls, new expressions and attributes: arguments are
      // matched by position. For example, for f($a, $b) index 0 checks $a against parameter 0's
      // expected values.
      public void check(PsiElement reference, PsiElement[] parameters) {
        if (parameters.length == 0) return;
        // getOnlyItem yields null unless exactly one target resolves, so ambiguous or unresolved
        // calls are skipped.
        Function function = ContainerUtil.getOnlyItem(PhpWorkaroundUtil.resolveTargetFunctions(reference));
        if (function == null) return;
        IntStream
          .range(0, parameters.length)
          .forEach(
            index -> check(
              parameters[index],
              getFromAttributes(PhpExpectedFunctionArgumentsRegistry.INSTANCE.getParameterValues(function, index))
            )
          );
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // A method reference is a FunctionReference, so it reuses the call handling unchanged.
        visitPhpFunctionCall(reference);
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        check(expression, expression.getParameters());
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        check(attribute, attribute.getParameters());
      }

      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        PsiElement argument = returnStatement.getArgument();
        // The enclosing function is the target whose expected values apply. A bare return, or one
        // outside any function, gives null and is skipped by the null guard.
        check(
          PhpPsiUtil.getParentOfClass(returnStatement, Function.class),
          argument
        );
      }

      private boolean check(PsiElement variableWithExpectedValues, PsiElement value) {
        return check(variableWithExpectedValues, value, PhpExpectedFunctionArgumentsRegistry.INSTANCE);
      }

      // Returns true only when a problem was registered; null on either side returns false.
      private boolean check(PsiElement variableWithExpectedValues, PsiElement value, PhpExpectedFunctionArgumentsRegistry registry) {
        if (variableWithExpectedValues == null || value == null) {
          return false;
        }
        List<PhpExpectedFunctionArgument> arguments = getFromAttributes(
          registry.getValues(variableWithExpectedValues, false)
        );
        return check(value, arguments);
      }

      private boolean check(PsiElement value, List<PhpExpectedFunctionArgument> arguments) {
        // Nothing is reported when the target has no attribute-sourced expected values. Each
        // registered problem offers one fix per expected value.
        if (!arguments.isEmpty() && !mayMatchExpectedArguments(value, arguments, new HashSet<>())) {
          holder.registerProblem(
            value,
            createShouldBeOneOfMessage(arguments),
            ContainerUtil.map2Array(arguments, LocalQuickFix.class, PhpReplaceWithExpectedArgumentQuickFix::new)
          );
          return true;
        }
        return false;
      }
    };
  }

  /**
   * The message lists the short name of every expected value, joined with ", ".
   */
  public static @NotNull @Nls String createShouldBeOneOfMessage(Collection<PhpExpectedFunctionArgument> arguments) {
    return PhpBundle.message(
      "inspection.message.should.be.one",
      StringUtil.join(arguments, argument -> PhpLangUtil.toShortName(argument.getValue()), ", ")
    );
  }

  /**
   * Only expected values whose isFromAttribute is true take part in this inspection.
   */
  static @NotNull @Unmodifiable List<PhpExpectedFunctionArgument> getFromAttributes(List<PhpExpectedFunctionArgument> arguments) {
    return ContainerUtil.filter(arguments, PhpExpectedFunctionArgument::isFromAttribute);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  /**
   * Returns true when the value may be one of the expected ones, which suppresses a report. The
   * visited set stops recursion through cyclic assignments: a value seen before, or a null value,
   * counts as a possible match.
   */
  static boolean mayMatchExpectedArguments(@Nullable PsiElement value,
                                           List<PhpExpectedFunctionArgument> arguments,
                                           @SuppressWarnings("SameParameterValue") Collection<PsiElement> visited) {
    if (visited == null || value == null || !visited.add(value)) return true;

    Collection<String> inferredValues = ContainerUtil.map2Set(
      PhpExpectedFunctionArgumentsRegistry.INFERRED_VALUES_INSTANCE.getValues(value, true),
      PhpExpectedFunctionArgument::getValue
    );
    // A match exists if the value's inferred values include an expected value string, or if an
    // expected argument matches the element directly.
    if (ContainerUtil.exists(
      arguments,
      (argument) -> inferredValues.contains(argument.getValue()) || argument.matches(value)
    )) {
      return true;
    }

    if (value instanceof Variable variable) {
      PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      if (instruction != null) {
        Ref<Boolean> res = new Ref<>(false);
        // Walks backwards from this read over earlier accesses of the same variable and checks
        // what was assigned there.
        PhpControlFlowUtil.processPreviousVariableAccesses(
          instruction,
          false,
          new PhpInstructionProcessor() {
            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
              // At a write, the assigned value is checked recursively, and returning false stops
              // the walk at that write. Reads are passed over by returning true.
              if (instruction.getAccess().isWrite()) {
                if (mayMatchExpectedArguments(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue(), arguments, visited)) {
                  res.set(true);
                }
                return false;
              }
              return true;
            }
          }
        );
        // The variable is accepted if any earlier assignment may match, or if nothing can be
        // inferred about it.
        return res.get() || areAmbiguousInferredValues(value);
      }
    }
    // Elements that cannot themselves be an expected argument are accepted only when their
    // inferred values are ambiguous. Elements that can be, such as a literal that is not in the
    // list, reach here only after failing every match and are reported.
    return !PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(value) && areAmbiguousInferredValues(value);
  }

  /**
   * An empty set of inferred values means nothing is known, so the value is treated as possibly
   * valid.
   */
  private static boolean areAmbiguousInferredValues(@NotNull PsiElement value) {
    return PhpExpectedFunctionArgumentsRegistry.INFERRED_VALUES_INSTANCE
      .getValues(value, false).isEmpty();
  }

  /**
   * Each instance offers a replacement with exactly one expected value.
   */
  static class PhpReplaceWithExpectedArgumentQuickFix extends PsiUpdateModCommandQuickFix {
    private final PhpExpectedFunctionArgument myArgument;

    PhpReplaceWithExpectedArgumentQuickFix(PhpExpectedFunctionArgument argument) {
      myArgument = argument;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      // The expected value's short name goes into the family name, so the offered fixes can be
      // told apart.
      return PhpBundle.message("php.replace.with", PhpLangUtil.toShortName(myArgument.getValue()));
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The flagged element is swapped for a freshly built reference to the expected value. Class
      // references in the result are then shortened.
      PhpPsiElement replacedReference = (PhpPsiElement)element.replace(myArgument.createReference(project));
      PhpAttributeCanBeAddedToOverriddenMemberInspection.shortenClassReferences(replacedReference);
    }
  }
}
