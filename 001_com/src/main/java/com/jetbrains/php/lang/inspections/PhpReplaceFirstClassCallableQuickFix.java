/*
 * Rewrites a first-class callable expression such as foo(...) into an equivalent
 * Closure::fromCallable(...) call. The fix is applied to the ellipsis element, whose parent must
 * be the callable function. extractCallable builds the argument text by picking one of three
 * builders: an array literal callee, a method callable, or a plain or variable function. When any
 * builder returns null, the code is left unchanged. INSTANCE holds one shared, stateless fix
 * object.
 */
package com.jetbrains.php.lang.inspections;

import com.google.common.collect.FluentIterable;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.Arrays;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceFirstClassCallableQuickFix extends PsiUpdateModCommandQuickFix {

  final static LocalQuickFix INSTANCE = new PhpReplaceFirstClassCallableQuickFix();

  @NotNull
  @Override
  public @IntentionFamilyName String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with.closure.fromCallable");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement ellipsis, @NotNull ModPsiUpdater updater) {
    // The ellipsis has to sit directly inside a callable function; anything else ends the fix
    // without changes.
    PhpCallableFunction callableFunction = ObjectUtils.tryCast(ellipsis.getParent(), PhpCallableFunction.class);
    if (callableFunction == null) {
      return;
    }

    String callable = extractCallable(callableFunction);
    if (callable == null) {
      return;
    }

    // The template ends with a semicolon so that it parses as a statement, from which the
    // FunctionReference is taken as the replacement.
    PsiElement replacement = PhpPsiElementFactory
      .createPhpPsiFromText(project, FunctionReference.class, String.format("Closure::fromCallable(%s);", callable));
    callableFunction.replace(replacement);
  }

  private static @Nullable String extractCallable(@NotNull PhpCallableFunction callableFunction) {
    PsiElement firstChild = callableFunction.getFirstChild();

    // The array case is tested first, so [$obj, 'm'](...) reuses the literal, whichever callable
    // type it is.
    if (firstChild instanceof ArrayCreationExpression) {
      return extractCallableFromArrayCreation((ArrayCreationExpression)firstChild);
    }
    if (callableFunction instanceof PhpCallableMethod) {
      return extractCallableFromMethod((PhpCallableMethod)callableFunction);
    }
    return extractCallableFromFunction(callableFunction);
  }

  /**
   * Builds an array-callable literal. Foo::bar(...) gives "[Foo::class, 'bar']", $obj->bar(...)
   * gives "[$obj, 'bar']", and $obj->$m(...) gives "[$obj, $m]". Without a class reference it
   * returns null.
   */
  private static @Nullable String extractCallableFromMethod(@NotNull PhpCallableMethod callableMethod) {
    PhpExpression classRef = callableMethod.getClassReference();
    if (classRef == null) {
      return null;
    }
    String firstArg = classRef.getText();
    // Only a static call on a named class needs ::class; a dynamic class such as $cls::bar keeps
    // its text, giving "[$cls, 'bar']".
    if (classRef instanceof ClassReference && callableMethod.isStatic()) {
      firstArg = firstArg + "::class";
    }

    String secondArg;
    if (StringUtil.isEmpty(callableMethod.getName())) { // variable method name (like $object->$methodName)
      Optional<PsiElement> expression = Arrays.stream(callableMethod.getChildren())
        .skip(1) // the class reference is the first child and is an expression too
        .filter(c -> c instanceof PhpExpression)
        .findFirst();

      // A method with no name and no name expression cannot be expressed, so the fix is abandoned.
      if (expression.isEmpty()) {
        return null;
      }

      secondArg = expression.get().getText();
    }
    else {
      secondArg = "'" + callableMethod.getName() + "'";
    }

    return String.format("[%s, %s]", firstArg, secondArg);
  }

  /**
   * A named function becomes a quoted string, so strlen(...) gives "'strlen'". Otherwise the
   * callee expression is used, with one parenthesized layer removed, so ($f)(...) gives "$f". A
   * callee that is not a typed element returns null.
   */
  private static @Nullable String extractCallableFromFunction(@NotNull PhpCallableFunction callableFunction) {
    if (StringUtil.isNotEmpty(callableFunction.getName())) {
      return "'" + callableFunction.getName() + "'";
    }

    PsiElement firstChild = callableFunction.getFirstChild();
    if (firstChild instanceof ParenthesizedExpression) {
      firstChild = PhpPsiUtil.unparenthesize(firstChild);
    }

    if (firstChild instanceof PhpTypedElement) {
      return firstChild.getText();
    }
    return null;
  }

  private static @Nullable String extractCallableFromArrayCreation(@NotNull ArrayCreationExpression arrayCreationExpression) {
    // limit(3) stops counting at three, which is enough to reject lists that are too long. Exactly
    // two elements are accepted and kept verbatim, so [$obj, 'm'] passes, while [$a] and [$a, $b,
    // $c] return null.
    FluentIterable<PhpPsiElement> elements = ArrayCreationExpressionImpl.children(arrayCreationExpression).limit(3);
    if (elements.size() != 2) {
      return null;
    }

    return arrayCreationExpression.getText();
  }
}
