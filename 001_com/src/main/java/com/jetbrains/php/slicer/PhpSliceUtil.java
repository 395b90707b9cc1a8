/*
 * Traces a PHP expression back to the expressions whose values flow into it and reports each one
 * to a Processor as a SliceUsage under a given parent usage. processUsagesFlownDownTo picks a case
 * by element kind: casts first, then variables (assignments, catch clauses, global statements,
 * earlier writes found in the control flow, closure imports, fields and parameters), then calls,
 * fields, parameters, assignments and ternaries. The tryHandle helpers return null when their case
 * does not apply, so the caller goes on to the next case. Reference searches are limited to the
 * parent usage's scope, and handToProcessor turns each source found into a PhpSliceUsage.
 */
package com.jetbrains.php.slicer;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.DummyHolder;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.slicer.SliceTooComplexDFAUsage;
import com.intellij.slicer.SliceUsage;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for backward slicing; no state is kept between calls.
 */
final class PhpSliceUtil {
  /**
   * Returns false as soon as the processor declines a usage, and true otherwise, including when no
   * source is found. The first case that applies decides the result, and later cases are not
   * tried.
   */
  static boolean processUsagesFlownDownTo(@NotNull final PsiElement expression, @NotNull final Processor<? super SliceUsage> processor, @NotNull SliceUsage parent) {
    // A non-null result means the expression was a cast and its operand has already been reported.
    Boolean value = tryHandleCast(expression, processor, parent);
    if (value != null) {
      return value;
    }

    PsiElement par = expression.getParent();
    if (expression instanceof Variable) {
      final Variable variable = (Variable)expression;

      // A variable inside a global statement is handled by tryGlobalDeclaration further down, so
      // the search here is made only for ordinary variables.
      if (!(par instanceof Global)) {//skip global $bla
        final SearchScope searchScope = parent.getScope().toSearchScope();
        // The lambda returns false at the first reference that sits in a global statement and
        // resolves to a variable, which ends the search after that one global is processed; the
        // search result itself is not used.
        ReferencesSearch.search(variable, searchScope).forEach(reference -> {
          final PsiElement element = reference.getElement();
          return !(element instanceof Variable) || tryGlobalDeclaration((Variable)element, element.getParent(), processor, parent) == null;
        });
      }

      // When the variable is the target of an assignment, the assigned value is its only source.
      value = tryHandleAssignmentVariable(variable, par, processor, parent);
      if (value != null) {
        return value;
      }

      // A variable declared by a catch clause gets its value from throw statements in the matching
      // try block.
      value = tryHandleVariableFromCatch(par, processor, parent);
      if (value != null) {
        return value;
      }

      value = tryGlobalDeclaration(variable, par, processor, parent);
      if (value != null) {
        return value;
      }

      final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);

      // Without a scope holder there is no control flow to walk, so a "too complex" usage marks
      // where tracing stops.
      if (scopeHolder == null) {
        final SliceUsage stopUsage = createTooComplexDFAUsage(expression, parent);
        return processor.process(stopUsage);
      }

      // A variable with no access instruction in the control flow has no earlier writes to find,
      // so slicing simply continues.
      final PhpAccessVariableInstruction accessVariableInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      if (accessVariableInstruction == null) {
        return true;
      }
      // search assignment expressions
      final CharSequence variableName = accessVariableInstruction.getVariableName();
      // Walks backward from this access through the control-flow predecessors. For an earlier
      // access to the same name that is an assignment target or an increment/decrement operand,
      // the walk reports it and returns false. The result of the walk is not checked.
      PhpControlFlowUtil.processPredecessors(accessVariableInstruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // Names are compared with the PHP variable-name rules instead of plain string equality.
          if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
            final PhpPsiElement exp = instruction.getAnchor();
            final PsiElement expParent = exp.getParent();

            Boolean value = tryHandleAssignmentVariable(exp, expParent, processor, parent);
            if (value != null) {
              return false;
            }

            value = tryHandleUnaryExpression(exp, expParent, processor, parent);
            if (value != null) {
              return false;
            }

            // An access anchored in a catch clause is reported as it stands, because the catch
            // declaration is where the value enters.
            if (expParent instanceof Catch) {
              return handToProcessor(exp, processor, parent);
            }
          }
          return true;
        }
      });

      if (scopeHolder instanceof Function && ((Function)scopeHolder).isClosure()) {
        // handle variables imported by the closure's use clause
        final Collection<Variable> usedVariables = PhpPsiUtil.getUsedVariables((Function)scopeHolder);
        for (Variable usedVariable : usedVariables) {
          // Only use-clause variables whose name matches this variable count, so `use ($a, $b)`
          // adds `$a` alone when slicing `$a`.
          if (usedVariable != null && PhpLangUtil.equalsVariableNames(variable.getName(), usedVariable.getName())) {
            if (!handToProcessor(usedVariable, processor, parent)) {
              return false;
            }
          }
        }
      }

      // A variable that resolves to a field or parameter declaration also picks up that
      // declaration's writes or call-site arguments.
      final PsiElement resolvedVariable = variable.resolve();
      if (resolvedVariable instanceof Field) {
        return processFieldUsages((Field)resolvedVariable, parent, processor);
      }
      if (resolvedVariable instanceof Parameter) {
        return processParameterUsages((Parameter)resolvedVariable, parent, processor);
      }
    }
    // For a call, the sources are the return values of the function it resolves to.
    if (expression instanceof FunctionReference) {
      return processMethodReturnValue((FunctionReference)expression, processor, parent);
    }
    if (expression instanceof Field) {
      return processFieldUsages((Field)expression, parent, processor);
    }
    if (expression instanceof Parameter) {
      return processParameterUsages((Parameter)expression, parent, processor);
    }
    // Slicing continues from the assignment's target variable, recursing with the same processor
    // and parent.
    if (expression instanceof AssignmentExpression) {
      final PsiElement rExpression = ((AssignmentExpression)expression).getVariable();
      if (rExpression != null) {
        return processUsagesFlownDownTo(rExpression, processor, parent);
      }
    }
    // Both branches of a ternary can supply the value, so each non-null branch is reported,
    // stopping early if the processor declines.
    if (expression instanceof TernaryExpression) {
      final PsiElement thenE = ((TernaryExpression)expression).getTrueVariant();
      final PsiElement elseE = ((TernaryExpression)expression).getFalseVariant();
      if (thenE != null) {
        if (!handToProcessor(thenE, processor, parent)) {
          return false;
        }
      }
      if (elseE != null) {
        if (!handToProcessor(elseE, processor, parent)) {
          return false;
        }
      }
    }

    // Other kinds of expressions add no sources here.
    return true;
  }

  /**
   * Returns null unless the expression is a unary cast with an operand. For a string cast on a
   * typed operand, each type in the operand's PhpType is reduced to its short name and looked up
   * in the index. Every class found that declares __toString has that method's return values
   * reported. For example, type \A\Foo|\B\Bar gives lookups of Foo and Bar. The result is the
   * outcome of the last class that had __toString, and stays null if none did. Any other cast
   * expression simply reports its operand.
   */
  @Nullable
  private static Boolean tryHandleCast(@NotNull PsiElement expression, @NotNull Processor<? super SliceUsage> processor, @NotNull SliceUsage parent) {
    Boolean result = null;
    if (expression instanceof UnaryExpression) {
      final PhpPsiElement value = ((UnaryExpression)expression).getValue();
      if (value instanceof PhpTypedElement && PhpPsiUtil.isOfType(((UnaryExpression)expression).getOperation(), PhpTokenTypes.opSTRING_CAST)) {
        final PhpType phpType = ((PhpTypedElement)value).getType();
        final PhpIndex index = PhpIndex.getInstance(value.getProject());
        for (String type : phpType.getTypes()) {
          final String className = PhpLangUtil.toShortName(type);
          final PhpClass clazz = index.getClassByName(className);
          if (clazz != null) {
            final Method toStringMethod = clazz.findMethodByName("__toString");
            if (toStringMethod != null) {
              result = processMethodReturnValue(toStringMethod, processor, parent);
            }
          }
        }
      }
      else if (value != null && PhpPsiUtil.isOfType(expression, PhpElementTypes.CAST_EXPRESSION)) {
        result = handToProcessor(value, processor, parent);
      }
    }

    return result;
  }

  /**
   * Applies only when the parent is a global statement. The variable is resolved to the global it
   * names, and that global's writes anywhere in scope are reported. Returns null if the parent is
   * not a global statement or the variable does not resolve to a variable.
   */
  private static Boolean tryGlobalDeclaration(@NotNull Variable variable, PsiElement par, @NotNull Processor<? super SliceUsage> processor, @NotNull SliceUsage parent) {
    if (par instanceof Global) {//global $bla
      final PsiElement resolve = variable.resolve();
      if (resolve instanceof Variable) {
        return processEntityReferences((Variable)resolve, parent, processor);
      }
    }

    return null;
  }

  /**
   * Applies only to a variable whose parent is a catch clause inside a try statement. It returns
   * null when there is no scope holder, no grandparent usage or no statement instruction for the
   * try. Otherwise it walks the control-flow successors of the try statement, reports each throw
   * argument, and returns false only if the processor declined one.
   */
  @Nullable
  private static Boolean tryHandleVariableFromCatch(PsiElement par, @NotNull Processor<? super SliceUsage> processor, @NotNull SliceUsage parent) {
    if (par instanceof Catch) {
      final PsiElement parParent = par.getParent();
      if (parParent instanceof Try) {
        final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(parParent);
        if (scopeHolder == null) {
          return null;
        }
        final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
        final SliceUsage grandParentUsage = parent.getParent();
        if (grandParentUsage == null) {
          return null;
        }

        final PhpStatementInstruction tryInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, (Try)parParent);
        if (tryInstruction == null) {
          return null;
        }
        // A Ref holds the stop flag because the anonymous processor cannot assign a local
        // variable, and processSuccessors' own result is not used.
        final Ref<Boolean> proceed = new Ref<>(true);
        final PhpInstructionProcessor instructionProcessor = new PhpInstructionProcessor() {
          @Override
          public boolean processThrowInstruction(PhpThrowInstruction instruction) {
            PsiElement argument = instruction.getArgument();
            if (argument != null && !handToProcessor(argument, processor, parent)) {
              proceed.set(false);
              return false;
            }
            return super.processThrowInstruction(instruction);
          }

          @Override
          public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
            // Returning false at a catch condition stops the walk there, so only throws reached
            // before the catch conditions are collected.
            return false;
          }
        };
        PhpControlFlowUtil.processSuccessors(tryInstruction, false, instructionProcessor);
        return proceed.get();
      }
    }

    return null;
  }

  /**
   * Returns null unless the element is the target (left side) of the assignment and the assignment
   * has a value. So for `$a = $b`, calling it with `$b` gives null, while calling it with `$a`
   * reports `$b`.
   */
  @Nullable
  private static Boolean tryHandleAssignmentVariable(PhpPsiElement element, PsiElement psiParent, @NotNull Processor<? super SliceUsage> processor, @NotNull SliceUsage parent) {
    if (psiParent instanceof AssignmentExpression && element.equals(((AssignmentExpression)psiParent).getVariable())) {
      final PhpPsiElement value = ((AssignmentExpression)psiParent).getValue();
      if (value != null) {
        return handToProcessor(value, processor, parent);
      }
    }

    return null;
  }

  /**
   * Returns the processor's answer for the single usage it builds.
   */
  private static boolean handToProcessor(@NotNull final PsiElement expression, @NotNull Processor<? super SliceUsage> processor, @NotNull SliceUsage parent) {
    // An element held in a DummyHolder is swapped for the holder's context, so the usage points at
    // an element with a real parent. The assert requires that context to exist.
    final PsiElement realExpression = expression.getParent() instanceof DummyHolder ? expression.getParent().getContext() : expression;
    assert realExpression != null;
    final SliceUsage usage = createSliceUsage(realExpression, parent);
    if (!processor.process(usage)) {
      return false;
    }
    return true;
  }

  /**
   * A call that does not resolve to a Function has no return values to trace, so slicing continues
   * with true.
   */
  private static boolean processMethodReturnValue(@NotNull final FunctionReference methodCallExpr,
                                                  @NotNull final Processor<? super SliceUsage> processor,
                                                  @NotNull final SliceUsage parent
  ) {
    final PsiElement resolved = methodCallExpr.resolve();
    if (!(resolved instanceof Function)) return true;
    return processMethodReturnValue((Function)resolved, processor, parent);
  }

  /**
   * Collects return values by walking backward from the function's exit point and reporting the
   * argument of each return instruction. For a method, each overriding method inside the parent
   * usage's scope is walked in the same way, and overriding methods outside that scope are
   * skipped.
   */
  private static boolean processMethodReturnValue(@NotNull final Function functionCalled, @NotNull final Processor<? super SliceUsage> processor, @NotNull final SliceUsage parent) {
    class MyPhpInstructionProcessor extends PhpInstructionProcessor {
      /**
       * The flag is shared by the walks over the called function and over every overriding method,
       * because processPredecessors' result is not checked. Once a report is declined, the flag
       * stays set and every later walk ends with false.
       */
      public volatile boolean stopped = false;

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        PsiElement argument = instruction.getArgument();
        if (argument != null && !handToProcessor(argument, processor, parent)) {
          stopped = true;
          return false;
        }
        return true;
      }
    }

    final MyPhpInstructionProcessor instructionProcessor = new MyPhpInstructionProcessor();
    PhpControlFlowUtil.processPredecessors(functionCalled.getControlFlow().getExitPoint(), true, instructionProcessor);

    if (instructionProcessor.stopped) {
      return false;
    }

    if (functionCalled instanceof Method) {
      final Method methodCalled = (Method)functionCalled;

      // The lambda returns false when the shared processor was stopped, which ends the walk over
      // overriding methods.
      return PhpClassHierarchyUtils.processOverridingMethods(methodCalled, (classMember, subClass, baseClass) -> {
        final Method method = (Method)classMember;
        if (!parent.getScope().contains(method)) {
          return true;
        }

        PhpControlFlowUtil.processPredecessors(method.getControlFlow().getExitPoint(), true, instructionProcessor);
        return !instructionProcessor.stopped;
      });
    }
    return !instructionProcessor.stopped;
  }

  /**
   * Reports the field's default value, then the writes to the field found through its references.
   * A default value whose node is the field's own name node is not reported.
   */
  private static boolean processFieldUsages(@NotNull final Field field, @NotNull final SliceUsage parent, @NotNull final Processor<? super SliceUsage> processor) {
    final PsiElement defaultValue = field.getDefaultValue();
    if (defaultValue != null) {
      final ASTNode nameNode = field.getNameNode();
      if (nameNode != null && !nameNode.equals(defaultValue.getNode())) {
        if (!handToProcessor(defaultValue, processor, parent)) {
          return false;
        }
      }
    }
    return processEntityReferences(field, parent, processor);
  }

  /**
   * Searches the references of the field or variable in the parent usage's scope. A reference that
   * is an assignment target reports the assigned value, and a reference that is the operand of ++
   * or -- reports the whole unary expression. All other references are ignored. Returns false once
   * the processor declines a usage.
   */
  private static boolean processEntityReferences(@NotNull final PhpPsiElement variable, @NotNull final SliceUsage parent, @NotNull final Processor<? super SliceUsage> processor) {
    final SearchScope searchScope = parent.getScope().toSearchScope();
    return ReferencesSearch.search(variable, searchScope).forEach(reference -> {
      // Lets a long reference search be cancelled between references.
      ProgressManager.checkCanceled();

      final PsiElement element = reference.getElement();
      if (element instanceof PhpReference) {
        final PhpReference referenceExpression = (PhpReference)element;
        final PsiElement parentExpr = referenceExpression.getParent();

        Boolean value = tryHandleAssignmentVariable(referenceExpression, parentExpr, processor, parent);
        if (value != null) {
          return value;
        }

        value = tryHandleUnaryExpression(referenceExpression, parentExpr, processor, parent);
        if (value != null) {
          return value;
        }
      }
      return true;
    });
  }

  /**
   * Matches only ++ or -- with the reference as its operand, and reports the whole expression. For
   * example, the reference `$i` in `$i++` yields a usage on `$i++`. Returns null in every other
   * case.
   */
  @Nullable
  private static Boolean tryHandleUnaryExpression(PhpPsiElement referenceExpression, PsiElement parentExpr, @NotNull Processor<? super SliceUsage> processor, @NotNull SliceUsage parent) {
    if (parentExpr instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(((UnaryExpression)parentExpr).getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT) &&
        referenceExpression.equals(((UnaryExpression)parentExpr).getValue())) {
      return handToProcessor(parentExpr, processor, parent);
    }

    return null;
  }

  /**
   * The only place PhpSliceUsage instances are made for results; handToProcessor passes its usages
   * through here.
   */
  @NotNull
  static SliceUsage createSliceUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    return new PhpSliceUsage(element, parent);
  }

  /**
   * Marks a point where data-flow tracing gives up.
   */
  @NotNull
  private static SliceUsage createTooComplexDFAUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    return new SliceTooComplexDFAUsage(element, parent);
  }

  /**
   * Reports the parameter's default value, then the argument at the parameter's position at each
   * call site. Calls to the enclosing function and to its deepest super methods within scope are
   * counted, and so are `new` expressions that reach a constructor through a class reference. The
   * result of reporting the default value is ignored, so a decline there does not end the method.
   */
  private static boolean processParameterUsages(@NotNull final Parameter parameter, @NotNull final SliceUsage parent, @NotNull final Processor<? super SliceUsage> processor) {
    final PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      handToProcessor(defaultValue, processor, parent);
    }
    final Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    // A parameter outside any function has no call sites.
    if (function == null) return true;

    final Collection<Function> superMethods = new HashSet<>();
    superMethods.add(function);
    if (function instanceof Method) {
      superMethods.addAll(PhpSliceForwardUtil.findDeepestSuperMethods((Method)function, parent.getScope()));
    }
    final boolean isVariadic = parameter.isVariadic();
    int index = ArrayUtil.indexOf(function.getParameters(), parameter);
    // The parameter always appears in its own function's list, so the index is never -1.
    assert (index != -1);

    // Guarded by synchronized so the lambda can run from more than one thread. A reference found
    // through both a method and its super method is handled only once.
    final Set<PsiReference> processed = new HashSet<>();

    // Call sites give their argument list directly. A class reference counts only when it is the
    // class of a `new` expression, and then that expression's arguments are used. Any other
    // reference has no arguments and is skipped.
    final Processor<PsiReference> methodReferenceProcessor = reference -> {
      ProgressManager.checkCanceled();
      synchronized (processed) {
        if (!processed.add(reference)) return true;
      }

      final PsiElement refElement = reference.getElement();
      PsiElement[] parameters = null;
      if (refElement instanceof FunctionReference) {
        parameters = ((FunctionReference)refElement).getParameters();
      }
      else if (refElement instanceof ClassReference) {
        final PsiElement refParent = refElement.getParent();
        if (refParent instanceof NewExpression) {
          parameters = ((NewExpression)refParent).getParameters();
        }
      }
      return handParametersToProcessor(parent, processor, isVariadic, index, parameters);
    };

    for (Function superMethod : superMethods) {
      // An anonymous class has no references to search, so its constructor arguments are read from
      // the parameter list written on the class itself, as in `new class($x) {...}`.
      if (isAnonymousClassConstructor(superMethod)) { // anonymous class constructor arguments
        final PhpClass containingClass = ((Method)superMethod).getContainingClass();
        assert containingClass != null;
        final ParameterList parameterList = (ParameterList)PhpPsiUtil.getChildOfType(containingClass, PhpElementTypes.PARAMETER_LIST);
        if (parameterList != null && !handParametersToProcessor(parent, processor, isVariadic, index, parameterList.getParameters())) return false;
        continue;
      }
      if (!ReferencesSearch.search(superMethod, parent.getScope().toSearchScope(), true).forEach(methodReferenceProcessor)) return false;
    }

    return true;
  }

  /**
   * True only for a constructor of an anonymous class.
   */
  private static boolean isAnonymousClassConstructor(Function function) {
    if (function instanceof Method) {
      final Method method = (Method)function;
      final PhpClass containingClass = method.getContainingClass();
      return containingClass != null && containingClass.isAnonymous() && method.getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    }
    return false;
  }

  /**
   * Returns true when there are no arguments, or when the call passes fewer arguments than
   * index+1, for example when a default value is used. For a variadic parameter, every argument
   * from index onward is reported. For index 1 and arguments (a, b, c), that means b and c.
   * Otherwise only the argument at index is reported. Returns false if the processor declines any
   * of them.
   */
  private static boolean handParametersToProcessor(@NotNull SliceUsage parent,
                                                   @NotNull Processor<? super SliceUsage> processor,
                                                   boolean isVariadic,
                                                   int index,
                                                   PsiElement[] parameters) {
    if (parameters == null) return true;
    if (index >= parameters.length) return true;
    if (isVariadic) {
      for (int i = index; i < parameters.length; i++) {
        PsiElement passExpression = parameters[i];
        if (!handToProcessor(passExpression, processor, parent)) return false;
      }
      return true;
    }
    else {
      PsiElement passExpression = parameters[index];
      return handToProcessor(passExpression, processor, parent);
    }
  }
}
