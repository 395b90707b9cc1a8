/*
 * Flags PHPUnit assert calls where the actual value seems to come first and a literal expected
 * value second. A call qualifies when its name starts with "assert" without comparing by order,
 * and when every resolved method takes an expected and an actual parameter of the same type. The
 * call must sit in a test class and be implemented by PHPUnit's assert class. The problem is
 * placed on the method name, and the attached quick fix swaps the two arguments.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitMisorderedAssertEqualsArgumentsInspection extends PhpInspection {
  /**
   * A single shared fix array, reused for every problem this inspection registers.
   */
  private static final LocalQuickFix[] FIXES = { PhpUnitFlipArgumentsQuickFix.INSTANCE };

  /**
   * The kinds of argument that look like literals: strings, numbers, global constants and class
   * constants.
   */
  private static final IElementType[] EXPECTED_PARAMETER_TYPES = {
    PhpElementTypes.STRING, PhpElementTypes.NUMBER, PhpElementTypes.CONSTANT_REF, PhpElementTypes.CLASS_CONSTANT_REFERENCE
  };

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        if (!isSuitableAssertMethod(reference)) {
          return;
        }
        if (!PhpUnitAssertUtil.isInsideTestClass(reference) || !PhpUnitAssertUtil.isImplementedInPhpUnitAssertClass(reference)) {
          // only PHPUnit's own asserts called inside test classes
          return;
        }

        // These are the arguments bound to the first and second parameters. A call that lacks
        // either one is ignored.
        PsiElement firstArgument = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(reference, 0);
        PsiElement secondArgument = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(reference, 1);
        if (firstArgument == null || secondArgument == null) {
          return;
        }

        // The call is reported only when the first argument does not look like a literal and the
        // second does. assertEquals($result, 5) is reported, while assertEquals(5, $result) and
        // assertEquals('a', 'b') are not.
        if (looksLikeExpectedArgument(firstArgument) || !looksLikeExpectedArgument(secondArgument)) {
          return;
        }

        // The problem sits on the method name, which is also the element the quick fix starts
        // from.
        PsiElement methodIdentifier = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.IDENTIFIER);
        if (methodIdentifier != null) {
          holder.registerProblem(
            methodIdentifier,
            PhpBundle.message("inspection.phpunit.asserts.assertEquals.misordered.arguments", methodIdentifier.getText()),
            FIXES
          );
        }
      }
    };
  }

  private static boolean isSuitableAssertMethod(MethodReference reference) {
    String methodName = reference.getName();
    // Names containing less or greater compare by order, so swapping their arguments would change
    // what is asserted.
    if (methodName == null || !methodName.startsWith("assert") || StringUtil.containsIgnoreCase(methodName, "less") ||
        StringUtil.containsIgnoreCase(methodName, "greater")) {
      return false;
    }

    // Every resolved candidate must qualify. A call that resolves to nothing gives an empty
    // collection and is skipped.
    Collection<Method> calleeMethodList = reference.multiResolveStrict(Method.class);
    return !calleeMethodList.isEmpty() && ContainerUtil.all(calleeMethodList,
                                                            PhpUnitMisorderedAssertEqualsArgumentsInspection::isSuitableAssertMethod);
  }

  private static boolean isSuitableAssertMethod(Method m) {
    Parameter expected = m.getParameter(0);
    Parameter actual = m.getParameter(1);
    // The first parameter must be named expected and both parameters must share a global type, so
    // a swap never passes a value to a parameter of another type.
    return expected != null && actual != null && PhpLangUtil.equalsParameterNames(expected.getName(), "expected") &&
           PhpType.globalTypeEquals(expected, actual);
  }

  private static boolean looksLikeExpectedArgument(@NotNull PsiElement parameter) {
    // An array counts as expected only when all its values do. An empty array has no values to
    // fail, so it counts as expected.
    if (PhpPsiUtil.isOfType(parameter, PhpElementTypes.ARRAY_CREATION_EXPRESSION)) {
      return isExpectedValueArrayElements(parameter);
    }

    // Infix nodes are read as unary expressions and judged by their operand. A node that is not a
    // UnaryExpression, or that has no operand, does not count as expected.
    if (PhpPsiUtil.isOfType(parameter, PhpElementTypes.INFIX_EXPRESSION)) {
      PsiElement value = getUnaryExpressionValue(parameter);
      return value != null && looksLikeExpectedArgument(value);
    }

    // An interpolated string depends on a variable, so it is not a fixed expected value.
    if (PhpPsiUtil.isOfType(parameter, PhpElementTypes.STRING) &&
        PsiTreeUtil.findChildOfType(parameter, Variable.class) != null) {
      return false;
    }

    return PhpPsiUtil.isOfType(parameter, EXPECTED_PARAMETER_TYPES);
  }

  private static boolean isExpectedValueArrayElements(@NotNull PsiElement parameter) {
    ArrayCreationExpression arrayCreationExpression = ObjectUtils.tryCast(parameter, ArrayCreationExpression.class);

    if (arrayCreationExpression == null) {
      return false;
    }

    for (PhpPsiElement child : ArrayCreationExpressionImpl.children(arrayCreationExpression)) {
      PhpPsiElement innerArrayElement;
      // Keys of key => value pairs are ignored and only the values are judged. For a plain entry,
      // its first child is the value.
      if (child instanceof ArrayHashElement hashElement) {
        innerArrayElement = hashElement.getValue();
      }
      else {
        innerArrayElement = child.getFirstPsiChild();
      }

      if (innerArrayElement == null || !looksLikeExpectedArgument(innerArrayElement)) {
        return false;
      }
    }

    return true;
  }

  private static @Nullable PsiElement getUnaryExpressionValue(@NotNull PsiElement parameter) {
    UnaryExpression unaryExpression = ObjectUtils.tryCast(parameter, UnaryExpression.class);
    if (unaryExpression == null) {
      return null;
    }
    return unaryExpression.getValue();
  }

  private static class PhpUnitFlipArgumentsQuickFix extends PsiUpdateModCommandQuickFix {
    private static final PhpUnitFlipArgumentsQuickFix INSTANCE = new PhpUnitFlipArgumentsQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.phpunit.assert.equals.flip.compared.arguments");
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement identifier,
                            @NotNull ModPsiUpdater updater) {

      // The fix is registered on the method identifier. Any other element leaves the code
      // unchanged.
      if (!PhpPsiUtil.isOfType(identifier, PhpTokenTypes.IDENTIFIER)) {
        return;
      }
      MethodReference methodReference = PhpPsiUtil.getParentOfClass(identifier, MethodReference.class);
      if (methodReference == null) {
        return;
      }

      // The arguments are looked up from the call in the same way as in the visitor. If either one
      // is missing, nothing is changed.
      PsiElement firstArgument = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 0);
      PsiElement secondArgument = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(methodReference, 1);
      if (firstArgument == null || secondArgument == null) {
        return;
      }

      // The first argument is copied before it is replaced, because otherwise its contents would
      // be gone by the time the second slot is filled. Replacing the first argument with the
      // second leaves the original second in place, and that one is then replaced with the copy.
      PsiElement firstCopy = firstArgument.copy();
      firstArgument.replace(secondArgument);
      secondArgument.replace(firstCopy);
    }
  }
}
