/*
 * Reports assertTrue and assertFalse calls whose condition argument is array_key_exists(...) or
 * its `!` negation, and offers assertArrayHasKey or assertArrayNotHasKey instead. The visitor
 * filters calls by name and by the PhpUnitAssertUtil checks. It then finds the argument mapped to
 * the first parameter, named arguments included, and derives the new name from the original
 * assertion and whether `!` is present. The quick fix gets that name and the argument count. It
 * puts a copy of array_key_exists's argument list in place of the first argument.
 * findArgumentWithMappedParamIndex is public and is also used by the emptiness inspection.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitAssertArrayHasKeyInspection extends PhpInspection {
  private static final String ASSERT_ARRAY_HAS_KEY = "assertArrayHasKey";
  private static final String ASSERT_ARRAY_NOT_HAS_KEY = "assertArrayNotHasKey";
  private static final String ASSERT_TRUE = "assertTrue";
  private static final String ASSERT_FALSE = "assertFalse";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        String methodName = reference.getName();
        // Stops unless the name is assertTrue or assertFalse in any letter case and both
        // PhpUnitAssertUtil checks pass.
        if (methodName == null ||
            (!StringUtil.equalsIgnoreCase(methodName, ASSERT_TRUE) && !StringUtil.equalsIgnoreCase(methodName, ASSERT_FALSE)) ||
             !PhpUnitAssertUtil.isInsideTestClass(reference) ||
             !PhpUnitAssertUtil.isImplementedInPhpUnitAssertClass(reference)) {
          return;
        }
        // Parameter 0 is the condition. With named arguments, `assertTrue(message: 'm', condition:
        // array_key_exists($k, $a))` still finds the array_key_exists call.
        PsiElement argumentMappedToFirstParam = findArgumentWithMappedParamIndex(reference, 0);
        if (argumentMappedToFirstParam == null) return;
        //noinspection DataFlowIssue
        String newMethodName = getNewMethodName(argumentMappedToFirstParam, methodName);
        if (newMethodName == null) return;
        String description = PhpBundle.message("inspection.phpunit.asserts.array.has.key.can.be.used.instead", newMethodName);
        // The problem is anchored on the method name token rather than the whole call. If no such
        // token exists, nothing is reported.
        PsiElement methodIdentifier = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.IDENTIFIER);
        if (methodIdentifier == null) return;
        holder.registerProblem(
          methodIdentifier, description, new PhpUnitAssertArrayHasKeyQuickFix(newMethodName, reference.getParameters().length)
        );
      }
    };
  }

  /**
   * Finds the argument of {@code reference} that is mapped to the parameter at {@code paramIndex}. If no argument is named,
   * the argument at that position is taken; otherwise the mapping is looked up in the signatures of the resolved functions.
   * @param paramIndex Index of the target param, argument mapped to which will be returned
   * @return PsiElement representing the argument, or {@code null} if no such argument exists
   */
  public static PsiElement findArgumentWithMappedParamIndex(FunctionReference reference, int paramIndex) {
    List<PsiElement> arguments = Arrays.asList(reference.getParameters());
    if (ContainerUtil.all(arguments, e -> ParameterListImpl.getNameIdentifier(e) == null)) {
      return paramIndex < arguments.size() ? arguments.get(paramIndex): null;
    }
    final Collection<Function> functions = PhpAnnotatorVisitor.resolveFunctions(reference);
    for (Function function: functions) {
      final List<Parameter> parameters = Arrays.asList(function.getParameters());
      for (int i = 0; i < arguments.size(); ++i) {
        Parameter param = PhpParamsInspection.getMappedParam(arguments, parameters, i);
        // indexOf is taken in the current candidate's own parameter list. A mapped parameter from
        // another list gives -1 and never matches.
        if (param != null && parameters.indexOf(param) == paramIndex) {
          return arguments.get(i);
        }
      }
    }
    return null;
  }

  private static @Nullable String getNewMethodName(final @NotNull PsiElement firstParameter, final @NotNull String originalName) {
    // Only a `!` unary is unwrapped. Any other unary operator yields a null reference, so no
    // replacement is suggested.
    if (firstParameter instanceof UnaryExpression) {
      FunctionReference functionReference = getFunctionReferenceFromUnaryExpression((UnaryExpression)firstParameter);
      return getNewMethodName(functionReference, originalName, true);
    }
    else {
      FunctionReference functionReference = ObjectUtils.tryCast(firstParameter, FunctionReference.class);
      return getNewMethodName(functionReference, originalName, false);
    }
  }

  private static @Nullable String getNewMethodName(
    final @Nullable FunctionReference functionReference, final @NotNull String originalName, boolean hasLogicalNot) {
    if (functionReference == null || !isStandardArrayKeyExistsFunction(functionReference)) return null;

    // Truth table: assertTrue(array_key_exists(...)) and assertFalse(!array_key_exists(...)) give
    // assertArrayHasKey. assertFalse(array_key_exists(...)) and assertTrue(!array_key_exists(...))
    // give assertArrayNotHasKey. The visitor only passes those two names, so the else branch
    // covers exactly the negative cases.
    return (StringUtil.equalsIgnoreCase(originalName, ASSERT_TRUE) && !hasLogicalNot ||
            StringUtil.equalsIgnoreCase(originalName, ASSERT_FALSE) && hasLogicalNot) ?
           ASSERT_ARRAY_HAS_KEY : ASSERT_ARRAY_NOT_HAS_KEY;
  }

  private static @Nullable FunctionReference getFunctionReferenceFromUnaryExpression(final @NotNull UnaryExpression unaryExpression) {
    if (!PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opNOT)) return null;
    return ObjectUtils.tryCast(unaryExpression.getValue(), FunctionReference.class);
  }

  private static boolean isStandardArrayKeyExistsFunction(final @NotNull FunctionReference functionReference) {
    // The call must resolve to a function whose FQN is \array_key_exists, ignoring case. An
    // unresolved call or a namespaced function with the same short name does not match.
    Function resolvedFunction = ObjectUtils.tryCast(functionReference.resolve(), Function.class);
    return resolvedFunction != null && StringUtil.equalsIgnoreCase(resolvedFunction.getFQN(), "\\array_key_exists");
  }

  private static final class PhpUnitAssertArrayHasKeyQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
    private PhpUnitAssertArrayHasKeyQuickFix(final @NotNull String newMethodName, final int parametersNumber) {
      super(newMethodName, parametersNumber);
    }

    @Override
    protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
      // Repeats the unwrapping of the visitor on the arguments handed to the fix. It returns null
      // whenever the first argument no longer has the `array_key_exists(...)` or
      // `!array_key_exists(...)` shape.
      PsiElement[] newParametersArray = super.createNewParameters(parameters);
      if (newParametersArray == null) return null;
      PsiElement firstParameter = newParametersArray[0];
      FunctionReference functionReference;
      if (firstParameter instanceof UnaryExpression) {
        functionReference = getFunctionReferenceFromUnaryExpression((UnaryExpression)firstParameter);
      }
      else {
        functionReference = ObjectUtils.tryCast(firstParameter, FunctionReference.class);
      }
      if (functionReference == null) return null;
      ParameterList functionReferenceParameterList = functionReference.getParameterList();
      if (functionReferenceParameterList == null) return null;
      // dropNameIdentifiers works on a copy, so the argument list inside the existing call is not
      // modified while the replacement arguments are being built.
      functionReferenceParameterList = (ParameterList)functionReferenceParameterList.copy();
      dropNameIdentifiers(functionReferenceParameterList);
      newParametersArray[0] = functionReferenceParameterList;
      return newParametersArray;
    }
  }
}
