/*
 * Reports PHP code where a value whose inferred type would be rejected or silently converted under
 * strict typing reaches one of three targets: a return type that includes a scalar, a call
 * argument, or a typed property. buildVisitor returns a working visitor only for PHP files that
 * declare strict types, or for any PHP file when the option is set; otherwise it returns an empty
 * visitor. Return statements and short arrow functions go through
 * checkStrictReturnTypeCompatibility. Calls, method calls, new expressions and attributes go
 * through visitFunctionCall, which checks each argument position against every resolved callee.
 * All paths end in the static predicates isTypeCompatible, canAcceptInner and canAccept, which
 * compare PhpType sets.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeParameterTypeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;
import static com.intellij.openapi.util.Conditions.or;
import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.PhpBundle.message;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.getParameterIndex;
import static com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl.children;

public final class PhpStrictTypeCheckingInspection extends PhpInspection {

  /**
   * The checkbox in getOptionsPane binds to this field by its exact name, so renaming one requires
   * renaming the other; when true, files without a strict-types declaration are inspected too.
   */
  public boolean ENABLE_WITHOUT_DECLARE_STRICT_DIRECTIVE;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpFile file = tryCast(holder.getFile(), PhpFile.class);
    // A holder file that is not a PhpFile leaves file null and falls through to the empty visitor,
    // so nothing is reported.
    if (file != null && (ENABLE_WITHOUT_DECLARE_STRICT_DIRECTIVE || PhpCodeInsightUtil.isStrictTypes(file))) {
      return new PhpElementVisitor() {
        @Override
        public void visitPhpReturn(PhpReturn returnStatement) {
          PsiElement returnArgument = returnStatement.getArgument();

          Condition<PsiElement> stopAt = or(PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
          // The upward search gives up at a class or namespace; a return that has no enclosing
          // function before such a boundary yields null and is ignored.
          Function function = (Function)PhpPsiUtil.getParentByCondition(returnStatement, Function.INSTANCEOF, stopAt);
          if (function == null) return;

          checkStrictReturnTypeCompatibility(function, returnArgument, returnStatement);
        }

        @Override
        public void visitPhpFunction(Function function) {
          // A short arrow function has no PhpReturn element, so its body expression is treated as
          // the returned value and is also the element highlighted.
          if (function.isClosure() && FunctionImpl.isShortArrowFunction(function)) {
            PsiElement returnArgument = FunctionImpl.getShortArrowFunctionArgument(function);
            if (returnArgument == null) return;

            checkStrictReturnTypeCompatibility(function, returnArgument, returnArgument);
          }
        }

        private void checkStrictReturnTypeCompatibility(@NotNull Function function,
                                                        @Nullable PsiElement returnArgument,
                                                        @NotNull PsiElement elementToHighlight) {
          Project project = function.getProject();
          if (!PhpLanguageFeature.RETURN_TYPES.isSupported(project)) return;

          PhpType declaredType = function.getDeclaredType();

          // Only declared types sharing at least one member with SCALAR are checked; a function
          // declared to return only a class type is skipped entirely.
          if (!PhpType.intersects(declaredType, PhpType.SCALAR)) return;

          // Each contributing element is checked separately; a null element stands for a bare
          // return and is treated below as void.
          List<PsiElement> arguments = PhpIncompatibleReturnTypeInspection.collectArgumentsContributingToReturnType(returnArgument);

          for (PsiElement argument : arguments) {
            PhpType inferredType;
            if (argument instanceof PhpTypedElement) {
              inferredType = ((PhpTypedElement)argument).getGlobalType().filterUnknown();
            }
            else if (argument == null) {
              inferredType = PhpType.VOID;
            }
            else {
              // An element that is neither typed nor null has no type to compare, so it is skipped
              // by the continue below.
              inferredType = null;
            }
            if (inferredType == null || canAcceptInner(declaredType, inferredType)) continue;

            // An inferred type of exactly null is never reported by this check.
            if (PhpType.NULL.equals(inferredType)) continue;

            // `return;` for non-void function
            ProblemHighlightType highlightType = (argument == null && !declaredType.isEmpty()) ?
                                                 ProblemHighlightType.ERROR : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;

            // With one contributing element, or for a bare return, the whole return statement or
            // arrow body is highlighted; with several, only the offending element is. Batch mode
            // uses a shorter message without the types.
            holder.registerProblem(
              (arguments.size() == 1 || argument == null) ? elementToHighlight : argument,
              isOnTheFly ?
              message("inspection.strict.type.checking.return", declaredType, inferredType.toStringRelativized(function.getNamespaceName())) :
              message("inspection.strict.type.checking.return.batch"),
              highlightType,
              getReturnTypeFixes(project, elementToHighlight, declaredType, inferredType));
          }
        }

        // The change-return-type fix is skipped for an inferred void, and for an inferred type
        // with more than one non-null member unless union types are supported; for example,
        // int|string on a level without unions gets no fix. The return-null fix applies only to a
        // bare PhpReturn, so an arrow-function body never receives it.
        private static LocalQuickFix @NotNull [] getReturnTypeFixes(@NotNull Project project,
                                                                    PsiElement elementToHighlight,
                                                                    @NotNull PhpType declaredType,
                                                                    @NotNull PhpType inferredType) {
          Collection<LocalQuickFix> fixes = new ArrayList<>();

          if (!PhpType.VOID.equals(inferredType) &&
              (inferredType.filterNull().size() <= 1 || PhpLanguageFeature.UNION_TYPES.isSupported(project))) {
            fixes.add(new PhpChangeReturnTypeQuickFix(project, declaredType, inferredType));
          }
          if (elementToHighlight instanceof PhpReturn phpReturn && phpReturn.getArgument() == null && !declaredType.isEmpty()) {
            fixes.add(LocalQuickFix.from(new PhpIncompatibleReturnTypeInspection.PhpReplaceWithReturnNullQuickFix(phpReturn)));
          }

          return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
        }

        @Override
        public void visitPhpFunctionCall(FunctionReference reference) {
          // Function calls, method references, new expressions and attributes all share
          // visitFunctionCall, which maps the owner's arguments onto the parameters of whatever
          // the reference resolves to.
          visitFunctionCall(reference, reference);
        }

        @Override
        public void visitPhpMethodReference(MethodReference reference) {
          visitFunctionCall(reference, reference);
        }

        @Override
        public void visitPhpNewExpression(NewExpression expression) {
          ClassReference reference = expression.getClassReference();
          // A new expression without a class reference is skipped.
          if (reference != null) {
            visitFunctionCall(expression, reference);
          }
        }

        @Override
        public void visitPhpAttribute(PhpAttribute attribute) {
          ClassReference reference = attribute.getClassReference();
          if (reference != null) {
            visitFunctionCall(attribute, reference);
          }
        }

        @Override
        public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
          Project project = assignmentExpression.getProject();
          if (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) return;

          // Only assignments whose left side is a field reference and whose right side has a type
          // are examined.
          FieldReference fieldReference = tryCast(assignmentExpression.getVariable(), FieldReference.class);
          PhpTypedElement assignedValue = tryCast(assignmentExpression.getValue(), PhpTypedElement.class);
          if (fieldReference == null || assignedValue == null) return;

          PhpType assignedValueType = assignedValue.getGlobalType().filterUnknown();

          Set<PhpType> incompatibleTypes = new SmartHashSet<>();

          // Several fields may resolve; constants, doc-comment properties and the fake renamable
          // elements are not real typed properties and are ignored.
          for (Field field : fieldReference.multiResolveStrict(Field.class)) {
            if (field == null ||
                field.isConstant() ||
                field instanceof PhpDocProperty ||
                field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
              continue;
            }

            PhpType fieldType = field.getDeclaredType();
            // As soon as one candidate field either has no scalar in its declared type or accepts
            // the value, the whole assignment is considered fine, so a report needs every checked
            // candidate to reject it.
            if (!PhpType.intersects(fieldType, PhpType.SCALAR) || canAcceptInner(fieldType, assignedValueType)) {
              return;
            }
            else {
              incompatibleTypes.add(fieldType);
            }
          }

          // incompatibleTypes is a set, so two candidates with the same declared type count once
          // and still get the specific message; several distinct types get the generic one; no
          // checked field means no report.
          if (incompatibleTypes.size() == 1) {
            holder.registerProblem(
              assignmentExpression,
              message(
                "inspection.strict.type.checking.field.assignment",
                ContainerUtil.getOnlyItem(incompatibleTypes),
                assignedValueType
              )
            );
          }
          else if (incompatibleTypes.size() > 1) {
            holder.registerProblem(
              assignmentExpression,
              message("inspection.strict.type.checking.field.assignment.multi.resolve", assignedValueType)
            );
          }
        }

        private void visitFunctionCall(@NotNull ParameterListOwner parameterListOwner, @NotNull PhpReference reference) {
          Project project = parameterListOwner.getProject();
          if (!PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(project)) return;

          // Unpacked array literals such as ...[1, 'a'] are expanded into their elements so that
          // positions line up with parameters; a call with no arguments is not checked.
          List<PsiElement> arguments = PhpStrictTypeCheckingInspection.unwrapSpreadOperator(parameterListOwner.getParameters())
            .collect(Collectors.toList());
          if (arguments.isEmpty()) return;

          // Every valid resolve result that is a Function is wrapped with the shared argument
          // list, and holders rejected by isValid (no parameters or more than ten) are dropped.
          Collection<FunctionParametersHolder> results = StreamEx
            .of(reference.multiResolve(false))
            .filter(ResolveResult::isValidResult)
            .map(ResolveResult::getElement)
            .select(Function.class)
            .map(f -> new FunctionParametersHolder(f, arguments))
            .filter(FunctionParametersHolder::isValid)
            .collect(Collectors.toList());

          if (results.isEmpty()) return;

          for (int i = 0; i < arguments.size(); i++) {
            int index = i;

            PsiElement argument = arguments.get(i);

            // Each candidate callee yields a descriptor or null for this index, and a report is
            // made only when no candidate returned null, meaning every candidate rejects the
            // argument.
            List<ProblemDescriptor> descriptors = ContainerUtil.map(results, r -> checkProblemsInArgumentAtIndex(project, arguments, results, r, index));
            if (!descriptors.isEmpty() && !descriptors.contains(null)) {
              if (descriptors.size() == 1) {
                holder.registerProblem(descriptors.get(0)); // problem descriptor is already formatted for this case
              }
              else {
                // several resolve candidates: report a generic message
                holder.registerProblem(argument, message("inspection.strict.type.checking.parameter.batch"));
              }
            }

            // Checking stops after an argument that is still unpacked, because the positions of
            // later arguments no longer match parameters one to one; the unpacked argument itself
            // has already been checked at this index.
            if (PhpCodeInsightUtil.isUnpackedArgument(argument)) break;
          }
        }

        private @Nullable ProblemDescriptor checkProblemsInArgumentAtIndex(Project project,
                                                                           List<PsiElement> arguments,
                                                                           Collection<FunctionParametersHolder> results,
                                                                           FunctionParametersHolder functionParameters,
                                                                           int i) {
          PsiElement referenceParameter = arguments.get(i);
          // An untyped argument returns null, which in visitFunctionCall suppresses the report at
          // this index for all candidates.
          if (!(referenceParameter instanceof PhpTypedElement)) return null;

          // If no parameter maps to this index, parameter is null, getDeclaredType gives EMPTY,
          // which does not intersect SCALAR, and null is returned.
          Parameter parameter = functionParameters.getParameter(i);

          PhpType declaredType = FunctionParametersHolder.getDeclaredType(parameter);

          if (!PhpType.intersects(declaredType, PhpType.SCALAR)) return null;

          PhpType inferredType = ((PhpTypedElement)referenceParameter).getGlobalType().filterUnknown();
          // For a spread argument the element type, rather than the array type, is compared with
          // the parameter.
          inferredType = PhpParamsInspection.unpluraliseSpreadArguments(inferredType, referenceParameter);

          // isTypeCompatible also lets null, or the declared type without null, into a parameter
          // whose declared type includes null.
          if (!isTypeCompatible(declaredType, inferredType)) {
            // The fixes use the parameter's own declaration index rather than the argument index
            // i, because spread or mapped arguments can make the two differ.
            return InspectionManager.getInstance(project).createProblemDescriptor(
              referenceParameter,
              isOnTheFly ?
              message(
                "inspection.strict.type.checking.parameter",
                declaredType,
                inferredType.toStringRelativized(functionParameters.getFunction().getNamespaceName())
              ) : message("inspection.strict.type.checking.parameter.batch"),
              isOnTheFly,
              getParamFixes(parameter, results, getParameterIndex(parameter), referenceParameter, declaredType, inferredType),
              ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
          }

          return null;
        }

        // The change-parameter-type fix is appended only when there is a single callee candidate,
        // the inferred type is not void, and the language level supports union and nullable types
        // where the inferred type needs them.
        private LocalQuickFix @NotNull [] getParamFixes(@NotNull Parameter parameter,
                                                        Collection<FunctionParametersHolder> results,
                                                        int i,
                                                        @NotNull PsiElement referenceParameter,
                                                        @NotNull PhpType declaredType,
                                                        @NotNull PhpType inferredType) {
          LocalQuickFix[] fixes = PhpParamsInspection.getFixes(referenceParameter, inferredType, declaredType);

          Project project = parameter.getProject();

          if (!PhpType.VOID.equals(inferredType) && results.size() == 1) {
            if (inferredType.filterNull().size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(project)) return fixes;
            if (inferredType.isNullable() && !PhpLanguageFeature.NULLABLES.isSupported(project)) return fixes;

            // no type change fix when the default value would not fit the new type
            PhpTypedElement typedDefaultValue = tryCast(parameter.getDefaultValue(), PhpTypedElement.class);
            // Example: for f(int $x = 5) called with a string argument, isTypeCompatible(int,
            // string) is false, so no fix changes the type to string.
            if (typedDefaultValue != null && !isTypeCompatible(typedDefaultValue.getGlobalType(), inferredType)) return fixes;

            return ArrayUtil.append(
              fixes,
              new PhpChangeParameterTypeQuickFix(project, i, declaredType, inferredType, isOnTheFly)
            );
          }

          return fixes;
        }
      };
    }

    return PsiElementVisitor.EMPTY_VISITOR;
  }

  /**
   * Pairs one candidate callee with the argument list shared by all candidates of the same call,
   * so that each argument index can be mapped to that callee's parameter.
   */
  static class FunctionParametersHolder {

    private final List<Parameter> myFunctionParameters;
    private final List<PsiElement> myArguments;
    private final Function myFunction;

    FunctionParametersHolder(Function function, List<PsiElement> arguments) {
      myFunctionParameters = Arrays.asList(function.getParameters());
      myArguments = arguments;
      myFunction = function;
    }

    boolean isValid() {
      // Callees with no parameters, or with more than ten, are not checked at all.
      return !myFunctionParameters.isEmpty() && myFunctionParameters.size() <= 10;
    }

    private static PhpType getDeclaredType(Parameter functionParameter) {
      return PhpStrictTypeCheckingInspection.getDeclaredType(functionParameter);
    }

    private @Nullable Parameter getParameter(int i) {
      // The mapping is delegated to PhpParamsInspection and may return null when no parameter
      // corresponds to index i.
      return PhpParamsInspection.getMappedParam(myArguments, myFunctionParameters, i);
    }

    Function getFunction() {
      return myFunction;
    }
  }

  /**
   * Flattens the call's arguments, recursively expanding unpacked array literals, so the resulting
   * positions are comparable with parameters.
   */
  public static StreamEx<PsiElement> unwrapSpreadOperator(PsiElement[] arguments) {
    return StreamEx.of(arguments)
      .flatMap(PhpStrictTypeCheckingInspection::unwrapSpreadOperatorArgument);
  }

  private static @NotNull Stream<? extends PsiElement> unwrapSpreadOperatorArgument(PsiElement p) {
    // Only an array literal that is itself unpacked is expanded; an argument such as ...$values
    // stays one element.
    return p instanceof ArrayCreationExpression && PhpCodeInsightUtil.isUnpackedArgument(p)
           ? unpackSpreadOperator((ArrayCreationExpression)p)
           : Stream.of(p);
  }

  private static @NotNull Stream<PsiElement> unpackSpreadOperator(ArrayCreationExpression p) {
    return children(p)
      .stream()
      .map(element -> element instanceof ArrayHashElement ? ((ArrayHashElement)element).getValue() : element.getFirstPsiChild())
      .flatMap(PhpStrictTypeCheckingInspection::unwrapSpreadOperatorArgument);
  }

  public static PhpType getDeclaredType(Parameter functionParameter) {
    if (functionParameter == null) return PhpType.EMPTY;

    // Builds a new PhpType so that adding null below does not alter the parameter's own type
    // object.
    PhpType declaredType = new PhpType().add(functionParameter.getDeclaredType());
    // A null default widens the type: for int $x = null the declared type becomes int|null. The
    // cast assumes the parameter is a ParameterImpl.
    if (PhpType.NULL.equals(((ParameterImpl)functionParameter).getDefaultValueType())) {
      declaredType.add(PhpType.NULL);
    }

    // For a variadic parameter the type is unpluralised, so each passed argument is compared with
    // a single element type.
    return functionParameter.isVariadic() ? declaredType.unpluralize() : declaredType;
  }


  /**
   * Example: a declared int|null with argument type null fails canAcceptInner only when null is
   * not shared, and is then accepted by the second clause because null intersects the declared
   * type and the argument is exactly null.
   */
  public static boolean isTypeCompatible(@NotNull PhpType declaredType, @NotNull PhpType argType) {
    return canAcceptInner(declaredType, argType) ||
           (PhpType.intersects(PhpType.NULL, declaredType) &&
            (PhpType.NULL.equals(argType) || declaredType.filterNull().equals(argType)));
  }

  /**
   * @return true if <code>inferredType</code> can be converted to <code>declaredType</code> without any suspicious conversion.
   * It means, that scalar types can be converted to another scalar types without losing any data or
   * <code>declaredType</code> can completely include <code>inferredType</code>.
   */
  private static boolean canAcceptInner(@NotNull PhpType declaredType, @NotNull PhpType inferredType) {
    // Worked cases: declared int with inferred Foo fails canAccept, allNonScalar(Foo) is true and
    // int is all scalar, so the result is false; declared int|Foo with inferred Bar gives true;
    // declared int with inferred string gives false; declared int|Foo with inferred string|Bar
    // gives true, since neither side is all scalar.
    if (canAccept(declaredType, inferredType)) return true;

    if (allNonScalar(inferredType)) return !allScalar(declaredType);

    return !allScalar(declaredType) && !allScalar(inferredType);
  }

  static boolean canAccept(@NotNull PhpType declaredType, @NotNull PhpType inferredType) {
    // An ambiguous inferred type, or any overlap with the declared type, is accepted outright.
    if (inferredType.isAmbiguous() || PhpType.intersects(declaredType, inferredType)) return true;

    // bool, true and false are treated as interchangeable when both sides contain any of them.
    if (hasBoolean(declaredType) && hasBoolean(inferredType)) return true;

    // A declared string accepts class-string and callable values, and a declared class-string
    // accepts plain strings.
    if (PhpType.intersects(declaredType, PhpType.STRING) &&
        (PhpType.intersects(inferredType, PhpType.CLASS_STRING) ||
         PhpType.intersects(inferredType, PhpType.CALLABLE))) return true;

    if (PhpType.intersects(declaredType, PhpType.CLASS_STRING) &&
        PhpType.intersects(inferredType, PhpType.STRING)) return true;

    // A declared float accepts any inferred type that intersects PhpType.FLOAT_INT.
    if (PhpType.intersects(declaredType, PhpType.FLOAT) &&
        PhpType.intersects(inferredType, PhpType.FLOAT_INT)) return true;

    return false;
  }

  static boolean allScalar(@NotNull PhpType type) {
    // An empty type is not all scalar, while exactly null is; otherwise null is removed and each
    // remaining member must be a SCALAR member, true or false, so int|null gives true and int|Foo
    // gives false.
    if (type.isEmpty()) return false;

    if (PhpType.NULL.equals(type)) return true;

    PhpType first = type.filterNull();

    Set<String> scalarTypes = PhpType.SCALAR.getTypes();

    return ContainerUtil.and(first.getTypes(), t -> scalarTypes.contains(t) || "\\false".equals(t) || "\\true".equals(t));
  }

  static boolean allNonScalar(@NotNull PhpType type) {
    Set<String> scalarTypes = PhpType.SCALAR.getTypes();

    // null, true and false count as scalar here, and an empty type gives true because no member
    // exists.
    return !ContainerUtil.exists(type.getTypes(),
                                 t -> scalarTypes.contains(t) || "\\null".equals(t) || "\\true".equals(t) || "\\false".equals(t));
  }

  public static boolean hasBoolean(@NotNull PhpType type) {
    // Any of bool, true or false counts as boolean.
    return ContainerUtil.exists(type.getTypes(), t -> "\\false".equals(t) || "\\true".equals(t) || "\\bool".equals(t));
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return pane(
      checkbox(
        "ENABLE_WITHOUT_DECLARE_STRICT_DIRECTIVE",
        message("inspection.strict.type.checking.option")
      )
    );
  }
}
