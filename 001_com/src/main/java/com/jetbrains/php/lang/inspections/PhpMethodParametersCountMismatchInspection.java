/*
 * Reports calls, object creations and attributes that pass more arguments than every resolved
 * target declares. Each construct is turned into an argument list plus the elements its reference
 * resolves to, and the list is flagged only when all targets are exceeded, with a class judged by
 * its constructor. Two public flags, bound to the checkboxes of the options pane, exempt targets
 * whose last parameter is named "_" or whose body PhpFuncGetArgUsageProvider reports. Method calls
 * on property hooks take a separate path with fixed limits: one argument for "set" and none for
 * "get".
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptRegularComponent;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMethodParametersCountMismatchInspection extends PhpInspection {
  /**
   * When true, a target whose last declared parameter is named "_" is never reported; the checkbox
   * id in getOptionsPane must match this field name.
   */
  @SuppressWarnings("PublicField")
  public boolean DISABLE_FOR__PARAMETER = true;
  /**
   * When true, a function that PhpFuncGetArgUsageProvider finds using get-arg calls is never
   * reported; bound by name to the second checkbox.
   */
  @SuppressWarnings("PublicField")
  public boolean DISABLE_FOR_FUNC_ARG = true;


  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference classReference = expression != null ? expression.getClassReference() : null;
        if (classReference == null) {
          // An anonymous class written as new class(...) {} has no class reference, so the class
          // itself, the first PSI child, is checked through its constructor.
          PhpClass anonymousClass = expression != null ? ObjectUtils.tryCast(expression.getFirstPsiChild(), PhpClass.class) : null;
          if (anonymousClass != null) {
            inspect(expression.getParameterList(), Collections.singleton(anonymousClass));
          }
          return;
        }

        inspect(expression.getClassReference(), expression.getParameterList());
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        // Attributes are checked like constructor calls: the referenced class resolves and its
        // constructor's parameters set the limit.
        inspect(attribute.getClassReference(), attribute.getParameterList());
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // A call handled as a property-hook call skips the general resolve-based check entirely.
        if (tryCheckPropertyHookCall(reference)) {
          return;
        }

        inspect(reference, reference.getParameterList());
      }

      // Returns true whenever the call qualifies as a property-hook call, whether or not a problem
      // was registered; false lets the ordinary check run.
      private boolean tryCheckPropertyHookCall(FunctionReference reference) {
        if (reference instanceof MethodReference methodReference) {
          String name = methodReference.getName();
          if (name == null) {
            return false;
          }

          if (MethodReferenceImpl.getFieldReferencedFromPropertyHookCall(methodReference.getClassReference()) == null) {
            return false;
          }

          ParameterList argumentsList = methodReference.getParameterList();
          if (argumentsList == null) {
            return false;
          }

          PsiElement[] parameters = argumentsList.getParameters();
          int length = argumentsList.getParameters().length;
          // Since && binds tighter than ||, this reads (set and more than 1) or (get and more than
          // 0); for set with 3 arguments the message gets (3, 1) and the highlight runs from
          // argument 1 to argument 2.
          if (name.equals("set") &&  length > 1 || name.equals("get") && length > 0) {

            // a "set" hook takes exactly one argument, a "get" hook none
            PsiElement parameter = argumentsList.getParameter(name.equals("set") ? 1 : 0);
            if (parameter == null) {
              return true;
            }

            final String message = PhpBundle.message("inspection.method.parameters.count.mismatch", length, name.equals("set") ? 1 : 0);
                holder.registerProblem(argumentsList, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                       TextRange.create(
                                         parameter.getTextRangeInParent().getStartOffset(),
                                         parameters[length - 1].getTextRangeInParent().getEndOffset()));
          }

          // Reached also when the count is within limits, so the general check is still skipped
          // for hook calls.
          return true;
        }

        return false;
      }

      private void inspect(@Nullable PhpReference reference, @Nullable ParameterList argumentsList) {
        if (reference == null || argumentsList == null) {
          return;
        }
        // All resolve results are kept, so an overloaded or ambiguous reference yields several
        // candidates; a null element counts as no mismatch and so suppresses the report.
        inspect(argumentsList, ContainerUtil.map(reference.multiResolve(false), result -> result.getElement()));
      }

      private void inspect(@Nullable ParameterList argumentsList, Collection<PsiElement> resolvedElements) {
        if (argumentsList == null || resolvedElements.isEmpty()) {
          return;
        }

        // One candidate that accepts this many arguments is enough to stay silent.
        if (!ContainerUtil.all(resolvedElements, element -> argumentCountMismatch(argumentsList, element))) {
          return;
        }

        // This takes the smallest declared count; classes count by their constructor, and other
        // elements as 0. For candidates with 2 and 3 parameters and 5 arguments, the message gets (5, 2)
        // and the highlight starts at arguments[2].
        int parametersCount = resolvedElements.stream().map(e -> e instanceof PhpClass ? ((PhpClass)e).getConstructor() : e)
          .mapToInt(e -> e instanceof Function ? ((Function)e).getParameters().length : 0).min().orElse(-1);
        PsiElement[] arguments = argumentsList.getParameters();
        final String message = PhpBundle.message("inspection.method.parameters.count.mismatch", arguments.length, parametersCount);
        // The signature-changing fixes are built from this usage and get the on-the-fly flag.
        LocalQuickFix[] fixes = PhpChangeFunctionSignatureFromUsageQuickFix.getFixes(argumentsList, isOnTheFly);
        // The resolved list is non-empty here, so the -1 fallback cannot occur, and every
        // candidate was exceeded, so the index parametersCount lies inside the arguments array.
        if (arguments.length > parametersCount) {
          PsiElement first = arguments[parametersCount];
          // Searches the earlier siblings of the first excess argument for a colon token.
          PsiElement prevColon = PhpPsiUtil.getPrevSiblingByCondition(first, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOLON));
          if (prevColon != null) {
            first = prevColon; // start the highlighting at the preceding colon
          }
          // Offsets are relative to the argument list, covering from the first excess argument, or
          // the colon, to the end of the last argument.
          holder.registerProblem(argumentsList, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                 TextRange.create(
                                   first.getTextRangeInParent().getStartOffset(),
                                   arguments[arguments.length - 1].getTextRangeInParent().getEndOffset()), fixes);
        }
      }

      // A class is judged by its constructor, which may be null and then counts as zero
      // parameters; any element that is neither class nor function never mismatches.
      private boolean argumentCountMismatch(@NotNull ParameterList argumentsList, final @Nullable PsiElement element) {
        if (element instanceof PhpClass) {
          return argumentCountMismatch(argumentsList, ((PhpClass)element).getConstructor());
        }

        if (element instanceof Function) {
          return argumentCountMismatch(argumentsList, (Function)element);
        }

        return false;
      }

      // Mismatch needs more call arguments than declared parameters and no exemption; e.g. f($a,
      // ...$rest) called with 4 arguments exceeds 2 but its variadic last parameter exempts it.
      private boolean argumentCountMismatch(@NotNull ParameterList argumentsList, @Nullable Function function) {
        int numberOfParametersInCall = argumentsList.getParameters().length;
        final Parameter[] parameters = function != null ? function.getParameters() : Parameter.EMPTY_ARRAY;
        int numberOfParametersInDeclaration = parameters.length;

        if (numberOfParametersInCall <= numberOfParametersInDeclaration) {
          return false;
        }

        if (numberOfParametersInDeclaration > 0) {
          if (DISABLE_FOR__PARAMETER && parameters[numberOfParametersInDeclaration - 1].getName().equals("_")) {
            return false;
          }
          if (parameters[numberOfParametersInDeclaration - 1].isVariadic()) {
            return false;
          }
        }

        // A null function here means a class without constructor, which skips the get-arg check.
        if (DISABLE_FOR_FUNC_ARG && function != null && PhpFuncGetArgUsageProvider.containsGetArgFunctionUsage(function)) {
          return false;
        }

        return true;
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method calls share the function-call path, where property-hook calls are detected first.
        visitPhpFunctionCall(reference);
      }
    };
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("DISABLE_FOR__PARAMETER", PhpBundle.message("inspection.method.parameters.count.mismatch.option.ignore.underscore")),
      OptPane.checkbox("DISABLE_FOR_FUNC_ARG", PhpBundle.message("inspection.method.parameters.count.mismatch.option.ignore.func.get.arg"))
    );
  }
}
