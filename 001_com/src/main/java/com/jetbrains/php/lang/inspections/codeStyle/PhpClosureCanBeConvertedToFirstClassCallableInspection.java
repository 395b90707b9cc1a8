/*
 * Reports calls that resolve only to Closure::fromCallable and have exactly one argument whose
 * callable can be written as a name, offering PhpReplaceCallableWithFirstClassCallableQuickFix.
 * getFunctionName turns that argument into text for the fix. For a two-element array it uses the
 * second element, a string literal yields its contents, and any other expression yields its source
 * text, wrapped when the quick fix helpers require it. The inspection runs only where the project
 * supports first-class callable syntax.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpReplaceCallableWithFirstClassCallableQuickFix;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClosureCanBeConvertedToFirstClassCallableInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // The resolve check runs first, so later checks only see fromCallable calls.
        if (!isClosureFromCallableMethod(reference)) {
          return;
        }

        if (reference.getName() == null) {
          return;
        }

        final PsiElement firstParameter = reference.getParameter(0);
        // Calls with no argument or with more than one argument are skipped.
        if (firstParameter == null || reference.getParameters().length > 1) {
          return;
        }

        if (firstParameter instanceof PhpExpression) {
          String functionName = getFunctionName(firstParameter);
          // A null name means the argument's shape cannot be converted, so nothing is reported.
          if (functionName == null) {
            return;
          }

          holder.registerProblem(reference, PhpBundle.message("inspection.closure.can.be.converted.to.first.class.callable"),
                                 new PhpReplaceCallableWithFirstClassCallableQuickFix(functionName));
        }
      }
    };
  }

  public static @Nullable String getFunctionName(@NotNull PsiElement parameter) {
    PsiElement functionNameElement = parameter;

    ArrayCreationExpression array = ObjectUtils.tryCast(parameter, ArrayCreationExpression.class);
    if (array != null) {
      // At most three entries are read, which is enough to tell whether the array has exactly two
      // without walking a longer one. Each entry is mapped to its first child, the value. For
      // example, [$obj, 'run'] gives two values, and 'run' is the second.
      List<PsiElement> elements = ContainerUtil.map(ArrayCreationExpressionImpl.children(array).limit(3), PhpPsiElement::getFirstPsiChild);
      if (elements.size() != 2) {
        return null;
      }

      functionNameElement = elements.get(1);
      // The method part must be a variable, a string literal or a concatenation; any other form
      // gives null.
      if (!(functionNameElement instanceof Variable ||
            functionNameElement instanceof StringLiteralExpression ||
            functionNameElement instanceof ConcatenationExpression)) {
        return null;
      }

      if (PhpReplaceCallableWithFirstClassCallableQuickFix.isNeedToWrapWithCurlyBraces(functionNameElement)) {
        // Braced text is returned directly, skipping the string-literal and parenthesizing steps
        // below.
        return "{" + functionNameElement.getText() + "}";
      }
    }

    // Here functionNameElement is the array's second value or the argument itself. A literal
    // 'strlen' yields strlen, without quotes.
    StringLiteralExpression stringLiteral = ObjectUtils.tryCast(functionNameElement, StringLiteralExpression.class);
    if (stringLiteral != null) {
      return stringLiteral.getContents();
    }

    String functionName = functionNameElement.getText();
    // Other expressions keep their text and are put in parentheses when the helper says so.
    if (PhpReplaceCallableWithFirstClassCallableQuickFix.isNeedToParenthesize(functionNameElement)) {
      functionName = "(" + functionName + ")";
    }

    return functionName;
  }

  private static boolean isClosureFromCallableMethod(@NotNull MethodReference reference) {
    ResolveResult[] resolveResults = reference.multiResolve(false);
    // Every resolved target must be a Method whose FQN equals \Closure.fromCallable, ignoring
    // case. The length check is needed because allMatch on no results would be true, which would
    // report unresolved calls.
    return resolveResults.length > 0 &&
           Arrays.stream(resolveResults)
             .map(r -> ObjectUtils.tryCast(r.getElement(), Method.class))
             .allMatch(m -> m != null && StringUtil.equalsIgnoreCase("\\Closure.fromCallable", m.getFQN()));
  }

  @Override
  protected boolean isLanguageLevelSupported(@NotNull Project project) {
    // Support is decided by the project's language feature check for first-class callables rather
    // than by a fixed minimum level.
    return PhpLanguageFeature.FIRST_CLASS_CALLABLE.isSupported(project);
  }
}
