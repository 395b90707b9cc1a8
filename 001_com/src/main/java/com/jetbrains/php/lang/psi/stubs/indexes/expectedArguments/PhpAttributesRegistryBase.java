/*
 * Works out the list of expected values of type T for a PHP element, such as the values an
 * argument, variable or return value should take. getValues picks a route by element kind. A
 * variable is traced back through control flow to its assignments, or to the parameter it comes
 * from. A call yields its function's values, and a field reference yields its fields' values.
 * Anything else is judged by where it stands: as a returned expression, or as a call argument,
 * possibly nested in array literals. Subclasses supply the per-function, per-parameter and
 * per-field values. A method that yields none falls back to its super methods, and allowAmbiguity
 * decides whether several targets or unknown assignments still give a result.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpAttributesRegistryBase<T> {

  /**
   * For a variable with no access instruction, or whose assignments were ambiguous while ambiguity
   * is not allowed, control falls through to getExpectedValues, so the variable is then judged by
   * its position instead of its assignments.
   */
  public List<T> getValues(@Nullable PsiElement element, boolean allowAmbiguity) {
    if (element == null) return ContainerUtil.emptyList();

    if (element instanceof Variable) {
      PhpAccessVariableInstruction accessInstruction = PhpControlFlowUtil.getAccessInstruction((Variable)element,
                                                                                                PhpAccessVariableInstruction.class);
      if (accessInstruction != null) {
        Ref<Boolean> ambiguous = new Ref<>(false);
        Collection<T> arguments = collectValuesFromAssignments((Variable)element, accessInstruction, ambiguous, allowAmbiguity);
        if (allowAmbiguity || !(boolean)ambiguous.get()) {
          return new ArrayList<>(arguments);
        }
      }
    }
    else if (element instanceof FunctionReference) {
      return getValues((FunctionReference)element);
    }
    else if (element instanceof FieldReference) {
      return getValues((FieldReference)element, allowAmbiguity);
    }

    return getExpectedValues(element, allowAmbiguity);
  }

  protected @NotNull List<T> getExpectedValues(@NotNull PsiElement element, boolean allowAmbiguity) {
    PsiElement parent = element.getParent();
    // A returned expression takes the values declared for the function that encloses it, or none
    // if there is no such function.
    if (parent instanceof PhpReturn) {

      Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
      if (function != null) {
        return getValues(function);
      }
      return ContainerUtil.emptyList();
    }
    // depth counts the array literals between the element and the argument list, and the search
    // stops at a ParameterList so it never climbs past the call. For example, in f([[x]]) depth
    // ends at 2 and element becomes the outer array, which is the actual argument.
    int depth = 0;
    PsiElement arrayCreation = PhpPsiUtil.getParentByCondition(element, ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF);
    while (arrayCreation != null) {
      depth++;
      element = arrayCreation;
      arrayCreation = PhpPsiUtil.getParentByCondition(element, ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF);
    }

    parent = element.getParent();
    if (parent instanceof ParameterList) {
      PhpReference reference = PhpAnnotatorVisitor.getReferenceToResolve(ObjectUtils.tryCast(parent.getParent(), ParameterListOwner.class));
      if (reference != null) {
        List<Function> functions = ContainerUtil.filterIsInstance(resolve(reference).toList(), Function.class);
        // With ambiguity off, a call that resolves to more than one function gives no values at
        // all.
        if (allowAmbiguity || functions.size() <= 1) {
          if (!functions.isEmpty()) {
            int parameterIndex = PhpWorkaroundUtil.resolveMappedParameterIndex(element);
            // Values from every resolved function are merged and distinct() drops repeats, so the
            // same value offered by two candidates appears once.
            List<T> values = functions.stream().flatMap(f -> getParameterValues(f, parameterIndex).stream()).distinct().toList();

            return getParameterNestedArrayCreationValues(depth, values);
          }
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  protected Collection<T> collectValuesFromAssignments(Variable element,
                                                       PhpAccessVariableInstruction accessInstruction,
                                                       Ref<Boolean> ambiguous,
                                                       boolean allowAmbiguity) {
    // LinkedHashSet keeps values in the order they are met and drops duplicates found along
    // different control-flow paths.
    Collection<T> arguments = new LinkedHashSet<>();
    PhpControlFlowUtil.processPreviousVariableAccesses(accessInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Only the nearest write on each path counts: returning false stops the walk back past it.
        // An assignment with no known values marks the result ambiguous.
        if (instruction.getAccess().isWrite()) {
          PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();

          List<T> assignedArguments =
            getValuesFromAssignedValue(ObjectUtils.tryCast(instruction.getAnchor(), Variable.class), value);
          if(!assignedArguments.isEmpty()) {
            arguments.addAll(assignedArguments);
          }
          else {
            ambiguous.set(true);
            if (!allowAmbiguity) haltTraversal();
          }
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point without a write means the value may come from a parameter of
        // the enclosing function, so that parameter's position is used to look up its declared
        // values. Any other case is ambiguous.
        PhpNamedElement resolvedParameter = ContainerUtil.find(element.resolveLocal(), a -> a instanceof Parameter);
        if (resolvedParameter != null) {
          Function function = PhpPsiUtil.getParentOfClass(resolvedParameter, Function.class);
          if (function != null) {
            int parameterIndex = ArrayUtil.indexOf(function.getParameters(), resolvedParameter);
            List<T> parameterArguments = getParameterValuesInner(function, parameterIndex);
            if(!parameterArguments.isEmpty()) {
              arguments.addAll(parameterArguments);
              return true;
            }
          }
        }
        ambiguous.set(true);
        if (!allowAmbiguity) haltTraversal();
        return super.processEntryPointInstruction(instruction);
      }
    });
    return arguments;
  }

  /**
   * By default only a function call on the right-hand side yields values; any other assigned
   * expression gives an empty list and so counts as ambiguous.
   */
  protected @NotNull List<T> getValuesFromAssignedValue(@Nullable Variable variable, PsiElement value) {
    return getValues(ObjectUtils.tryCast(value, FunctionReference.class));
  }

  protected abstract @NotNull List<T> getParameterValuesInner(@NotNull final Function function, final int argumentIndex);

  protected abstract @NotNull List<T> getValuesInner(Function function);

  /**
   * Hook for nested array arguments; the default ignores depth and returns the parameter's values
   * unchanged.
   */
  protected @NotNull List<T> getParameterNestedArrayCreationValues(int depth, List<T> parentAccesses) {return parentAccesses;}

  public @NotNull List<T> getValues(Function function) {
    return getFromFunctionHierarchyAware(function, this::getValuesInner);
  }

  /**
   * An index past the last parameter is mapped to that parameter when it is variadic. For example,
   * f($a, ...$rest) with argument index 3 has length 2, 1 < 3, so index 1 is used.
   */
  public @NotNull List<T> getParameterValues(final Function function, final int argumentIndex) {
    final Parameter[] parameters = function.getParameters();
    if (parameters.length > 0 &&
        parameters.length - 1 < argumentIndex &&
        parameters[parameters.length - 1].isVariadic()) {
      return getFromFunctionHierarchyAware(function, f -> getParameterValuesInner(f, parameters.length - 1));
    }
    return getFromFunctionHierarchyAware(function, f -> getParameterValuesInner(f, argumentIndex));
  }

  protected abstract @NotNull List<T> getValues(Field field);

  /**
   * The Ref lets the lambda store a result. Super methods are tried in the order
   * processSuperMethods visits them, and the walk stops at the first one that returns a non-empty
   * list.
   */
  protected <F> List<F> getFromFunctionHierarchyAware(Function base, java.util.function.Function<Function, List<F>> f) {
    Ref<List<F>> result = new Ref<>(ContainerUtil.emptyList());
    result.set(f.apply(base));
    if (result.get().isEmpty() && base instanceof Method baseMethod) {
      PhpClassHierarchyUtils.processSuperMethods(baseMethod, (classMember, subClass, baseClass) -> {
        List<F> values = f.apply(classMember);
        if(values.isEmpty()) return true;
        result.set(values);
        return false;
      });
    }

    return result.get();
  }

  public @NotNull
  List<T> getValues(FunctionReference functionReference) {
    if (functionReference == null) return ContainerUtil.emptyList();

    Function function = getFunction(functionReference);
    if (function == null) return ContainerUtil.emptyList();

    return getValues(function);
  }

  protected Stream<? extends PsiElement> resolve(PhpReference reference) {
    return StreamEx.of(reference.multiResolve(false)).map(ResolveResult::getElement);
  }

  /**
   * Picks the first Function among the resolve targets and ignores non-function targets.
   */
  public @Nullable Function getFunction(PhpReference reference) {
    return StreamEx.of(resolve(reference)).select(Function.class).findFirst().orElse(null);
  }

  /**
   * With ambiguity off, a reference that resolves to several fields yields nothing. Otherwise the
   * values of all fields are concatenated without removing duplicates.
   */
  protected List<T> getValues(MemberReference element, boolean allowAmbiguity) {
    final List<Field> fields = ContainerUtil.filterIsInstance(resolve(element).toList(), Field.class);
    if (!allowAmbiguity && fields.size() > 1) return ContainerUtil.emptyList();
    return fields.stream().flatMap(f -> getValues(f).stream()).collect(Collectors.toList());
  }
}
