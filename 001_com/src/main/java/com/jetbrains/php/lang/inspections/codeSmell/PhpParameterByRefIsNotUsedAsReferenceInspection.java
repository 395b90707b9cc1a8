/*
 * Reports the `&` marker on by-reference function and method parameters, and on foreach values
 * taken by reference, when nothing after the declaration uses the variable in a way that needs a
 * reference, and offers a quick fix that deletes the `&`. The visitor collects candidates and
 * hands each one to a control-flow walk. That walk starts at the function entry point or at the
 * foreach value's own access instruction. A shared `Ref<Boolean>` starts as true, and the
 * instruction processor sets it to false and halts on the first reference-like access. For
 * methods, candidates whose names are also by-reference parameters in a super or overriding method
 * are removed before the walk.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpUnusedParameterInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysNullInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParameterByRefIsNotUsedAsReferenceInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Plain functions have no hierarchy, so every candidate from getParametersByRefNames goes
        // straight to the check.
        doCheck(function, holder, getParametersByRefNames(function));
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods declared in PHPDoc are not checked at all.
        if (method instanceof PhpDocMethod) {
          return;
        }
        // Grouping by name lets the hierarchy pass below drop candidates using only the parameter
        // names found in related methods.
        MultiMap<CharSequence, Parameter> parametersByRefNames = ContainerUtil.groupBy(getParametersByRefNames(method), Parameter::getName);
        // A by-reference parameter whose name is also by-reference in a super or overriding method
        // is never reported.
        removeParametersByRefInHierarchy(method, parametersByRefNames);

        doCheck(method, holder, parametersByRefNames.values());
      }

      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable value = foreach.getValue();
        if (value != null) {
          // Only `as &$value` loops are candidates; a by-value foreach has no `&` to report.
          if (!PhpCodeInsightUtil.getAccess(value).isWriteRef()) return;

          if (isForeachValuePassByRefIsNotUsed(foreach, value)) {
            // The problem sits on the `&` token before the value; if no such sibling is found,
            // nothing is registered.
            PsiElement bitAnd = PhpPsiUtil.getPrevSiblingByCondition(value, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opBIT_AND));
            if (bitAnd != null) {
              registerProblem(holder, bitAnd);
            }
          }
        }
      }
    };
  }

  private static boolean isForeachValuePassByRefIsNotUsed(@NotNull ForeachStatement foreach, Variable value) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(value, PhpAccessVariableInstruction.class);
    // The walk starts at the value's own assignment, so only accesses after each binding count as
    // uses.
    if (instruction == null ||
        !isUnusedAsRefParameter(instruction, value)) return false;

    PsiElement array = foreach.getArray();
    // When the iterated expression is a plain variable, a loop body that writes or
    // reference-accesses that array also keeps the `&`. Other iterated expressions, such as
    // `$a['k']` or a call, skip this extra check.
    if (array instanceof Variable) {
      return checkArrayChangesInsideForeach(foreach, instruction, array);
    }
    return true;
  }

  private static boolean checkArrayChangesInsideForeach(@NotNull ForeachStatement foreach,
                                                        PhpAccessVariableInstruction instruction,
                                                        PsiElement array) {
    // Stays true unless the processor sees a reference-like access to the iterated array variable,
    // which makes the `&` count as used.
    Ref<Boolean> result = Ref.create(true);
    final PhpInstructionProcessor processor = createProcessorToRemoveUsedRefDeclarations((Variable)array, result);

    // only instructions anchored inside the foreach statement are processed
    processSuccessorsIgnoringInitialBackEdge(instruction, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        PsiElement anchor = instruction.getAnchor();
        // Returning false ends this path once it leaves the foreach. Instructions without an
        // anchor are passed through.
        if (anchor != null && !PsiTreeUtil.isAncestor(foreach, anchor, false)) {
          return false;
        }
        return instruction.process(processor);
      }
    });
    return result.get();
  }

  private static void processSuccessorsIgnoringInitialBackEdge(PhpAccessVariableInstruction instruction,
                                                               PhpInstructionProcessor declarations) {
    final BitSet visitedSetWithoutInitialEdge = new BitSet();
    // Marking the start instruction as visited means the loop's back edge stops there and does not
    // re-enter it.
    visitedSetWithoutInitialEdge.set(instruction.num());
    PhpControlFlowUtil.processSuccessors(instruction, false, declarations, visitedSetWithoutInitialEdge);
  }

  private static void removeParametersByRefInHierarchy(Method method,
                                                       MultiMap<CharSequence, Parameter> parametersByRefNames) {
    // With no candidates left, the hierarchy searches are skipped.
    if (parametersByRefNames.isEmpty()) {
      return;
    }
    PhpClassHierarchyUtils.processSuperMethods(
      method,
      (member, subClass, baseClass) -> {
        for (Parameter parameter : getParametersByRefNames((Method)member)) {
          parametersByRefNames.remove(parameter.getName());
        }
        return false;
      }
    );
    // The overriding-method search runs only if some candidate survived the super-method pass.
    if (parametersByRefNames.isEmpty()) {
      return;
    }

    PhpClassHierarchyUtils.processOverridingMethods(
      method,
      (member, subClass, baseClass) -> {
        for (Parameter parameter : getParametersByRefNames((Method)member)) {
          parametersByRefNames.remove(parameter.getName());
        }
        return false;
      }
    );
  }

  private static void doCheck(Function function, final @NotNull ProblemsHolder holder, Collection<Parameter> elementsByRef) {
    for (Parameter parameter : elementsByRef) {
      // Each remaining parameter gets its own control-flow walk from the function entry.
      if (isUnusedAsRefParameter(function, parameter)) {
        final PsiElement bitAnd = PhpPsiUtil.getChildOfType(parameter, PhpTokenTypes.opBIT_AND);
        if (bitAnd != null) {
          registerProblem(holder, bitAnd);
        }
      }
    }
  }

  private static void registerProblem(final @NotNull ProblemsHolder holder, PsiElement bitAnd) {
    // Highlighted like an unused symbol; the quick fix removes just the `&` token.
    holder.problem(bitAnd, PhpBundle.message("pass.by.ref.is.not.effectively.used.inside.body"))
      .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
      .fix(new PhpDeleteElementQuickFix(bitAnd, PhpBundle.message("remove.pass.by.ref")))
      .register();
  }

  public static boolean isUnusedAsRefParameter(Function function, Parameter parameter) {
    // Promoted constructor parameters are never reported.
    if (parameter instanceof PhpPromotedFieldParameterImpl) {
      return false;
    }
    PhpControlFlow flow = function.getControlFlow();
    // With an empty control flow there is no entry point to walk, so the parameter is treated as
    // used.
    if (flow.getInstructions().length == 0) {
      return false;
    }
    return isUnusedAsRefParameter(flow.getEntryPoint(), parameter);
  }

  private static Boolean isUnusedAsRefParameter(@NotNull PhpInstruction point, PhpNamedElement parameter) {
    // Starts true, meaning unused, until the processor finds a use that needs the reference.
    Ref<Boolean> unusedAsRefParameter = Ref.create(true);
    PhpControlFlowUtil.processSuccessors(
      point,
      false,
      createProcessorToRemoveUsedRefDeclarations(parameter, unusedAsRefParameter)
    );
    return unusedAsRefParameter.get();
  }

  private static @NotNull PhpInstructionProcessor createProcessorToRemoveUsedRefDeclarations(PhpNamedElement parameter, final Ref<Boolean> unusedAsRefParameter) {
    final String parameterName = parameter.getName();
    return new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        CharSequence name = instruction.getVariableName();
        PhpAccessInstruction.Access access = instruction.getAccess();
        // A `foreach (... as &$v)` whose base iterated array resolves to this parameter counts as
        // a reference use. For example, `foreach ($p['k'] as &$v)` sets the flag false and stops.
        if (access.isWriteRef()) {
          PhpPsiElement anchor = instruction.getAnchor();
          ForeachStatement foreachStatement = ObjectUtils.tryCast(anchor.getParent(), ForeachStatement.class);
          if (foreachStatement != null && foreachStatement.getValue() == anchor) {
            Variable iteratedArray = getBaseIteratedArray(foreachStatement);
            if (iteratedArray != null && iteratedArray.resolveLocal().contains(parameter)) {
              unusedAsRefParameter.set(false);
              return false;
            }
          }
        }

        if (PhpLangUtil.equalsVariableNames(parameterName, name)) {
          // Unsetting or reference-rebinding the variable itself cuts its link to the caller's
          // value. The walk ends on that path without marking a use, so later accesses there do
          // not count.
          if (access.isUnset() || access.isWriteRef()) {
            return false;
          }
          // For example, `$p = 1;` is a write and keeps the `&`.
          if (mayBeRefAccess(instruction)) {
            unusedAsRefParameter.set(false);
            return false;
          }
        }
        // Traversal continues only while the flag is still true.
        return unusedAsRefParameter.get();
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        // The base name of nested indexing, e.g. `p` for `$p['a']['b']`.
        CharSequence name = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
        PhpAccessInstruction.Access access = instruction.getAccess();
        // Writing, reference-accessing or unsetting an element changes the caller's array, so,
        // unlike unsetting the whole variable, this marks the parameter as used.
        if (PhpLangUtil.equalsVariableNames(name, parameterName) && (mayBeRefAccess(instruction) || access.isUnset())) {
          unusedAsRefParameter.set(false);
        }
        return unusedAsRefParameter.get();
      }
    };
  }

  private static @Nullable Variable getBaseIteratedArray(ForeachStatement foreachStatement) {
    PsiElement array = foreachStatement.getArray();
    // Strips every index layer, e.g. `$a['x'][0]` becomes `$a`.
    while (array instanceof ArrayAccessExpression) {
      array = ((ArrayAccessExpression)array).getValue();
    }

    // Null when the base is not a variable, e.g. a call result.
    return (Variable)ObjectUtils.tryCast(array, Variable.class);
  }

  private static boolean parameterOfUnresolvedCall(PhpAccessInstruction instruction) {
    // A read passed to a call that cannot be resolved might be bound to a by-reference parameter
    // of the unknown callee, so it is counted as a possible reference use.
    if (((PhpAccessInstructionImpl)instruction).isReadOrReadRefAccessLocalAware()) {
      FunctionReference functionReference = PhpPsiUtil.getParentOfClass(instruction.getAnchor(), FunctionReference.class);
      // Covers calls with no static name as well as names that resolve to nothing.
      return functionReference != null &&
             (functionReference.getName() == null || functionReference.multiResolve(false).length == 0);
    }
    return false;
  }

  private static Collection<Parameter> getParametersByRefNames(Function function) {
    // Functions without any by-reference parameter skip the unused-parameter analysis entirely.
    if (!function.hasRefParams()) return Collections.emptyList();
    // Indexes that PhpUnusedParameterInspection reports as unused are excluded, so those
    // parameters are not considered here.
    Int2ObjectMap<PhpUnusedParameterInspection.ParameterNotUsedReason> unusedParameters =
      PhpUnusedParameterInspection.getUnusedParameters(function.getParameters(), function, false);
    return getParametersByRefNames(function.getParameters(), unusedParameters.keySet().toIntArray());
  }

  @NotNull
  public static Collection<Parameter> getParametersByRefNames(Parameter[] parameters, int[] keys) {
    // Keeps by-reference parameters whose index is absent from keys. For example, with three
    // by-reference parameters and keys [1], parameters 0 and 2 are returned. Each index costs a
    // linear search of keys.
    return IntStream
      .range(0, parameters.length)
      .filter(i -> ArrayUtil.indexOf(keys, i) < 0)
      .mapToObj(i -> parameters[i])
      .filter(Parameter::isPassByRef)
      .collect(Collectors.toList());
  }

  private static boolean mayBeRefAccess(@NotNull PhpAccessInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    // Any write, read by reference, write by reference, argument to an unresolved call, or return
    // from a by-reference function counts as needing the reference.
    return access.isWriteRef() || access.isReadRef() || access.isWrite()
           || parameterOfUnresolvedCall(instruction)
           || isReturnedFromReturnByRefFunction(instruction.getAnchor());
  }

  public static boolean isReturnedFromReturnByRefFunction(@NotNull PsiElement element) {
    PhpReturn phpReturn = PhpPsiUtil.getParentOfClass(element, PhpReturn.class);
    // The element must be the returned expression itself after removing parentheses: `return
    // ($p);` qualifies, but `return $p + 1;` does not.
    return phpReturn != null &&
           PhpPsiUtil.unparenthesize(phpReturn.getArgument()) == element &&
           PhpExpressionAlwaysNullInspection.insideReturnByReferenceFunction(phpReturn);
  }
}
