/*
 * Quick fix that rewrites a PHP `new` expression into a closure that builds the same object. The
 * constructor decides once whether the project supports arrow functions, and that choice sets both
 * the action title and the closure template. The fix is offered only when the expression has a
 * class reference. On invoke it resolves that reference and checks the constructors found, so it
 * can decide whether the closure forwards its arguments.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceFirstClassCallableInNewExpressionQuickFix extends PsiUpdateModCommandAction<NewExpression> {

  /**
   * Read once from the project's language feature settings, so the family name and the template
   * used in invoke always match.
   */
  private final boolean myIsArrowFunctionSupported;

  public PhpReplaceFirstClassCallableInNewExpressionQuickFix(@NotNull NewExpression expression) {
    super(expression);

    myIsArrowFunctionSupported = PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(expression.getProject());
  }

  @Override
  public @NotNull String getFamilyName() {
    return myIsArrowFunctionSupported
           ? PhpBundle.message("replace.with.arrow.function")
           : PhpBundle.message("replace.with.anonymous.function");
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull NewExpression expression) {
    // Returning null hides the action; invoke repeats the same check and does nothing when there
    // is no class reference.
    return expression.getClassReference() != null ? Presentation.of(getFamilyName()) : null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull NewExpression expression, @NotNull ModPsiUpdater updater) {
    ClassReference classReference = expression.getClassReference();
    if (classReference == null) {
      return;
    }

    String template = myIsArrowFunctionSupported
                      ? "fn(%s) => new %s(%s)"
                      : "function(%s) { return new %s(%s); }";

    ResolveResult[] resolveResults = classReference.multiResolve(false);
    // Only resolved elements that are methods, meaning constructors, are kept, so a class that
    // resolves but has no constructor gives an empty list.
    List<Method> constructors = StreamEx.of(resolveResults).map(ResolveResult::getElement).select(Method.class).toList();
    boolean hasConstructorWithParameters = ContainerUtil.exists(constructors, c -> c.getParameters().length > 0);
    // Arguments are forwarded when nothing resolved or any constructor takes parameters. For
    // example, if `Foo` has a one-parameter constructor and arrow functions are supported, the
    // text becomes `fn(...$args) => new Foo(...$args)`; if it resolves with no constructor, the
    // text is `fn() => new Foo()`.
    String args = resolveResults.length == 0 || hasConstructorWithParameters ? "...$args" : "";
    PsiElement closure = PhpPsiElementFactory.createFromText(context.project(),
                                                             PhpElementTypes.CLOSURE,
                                                             String.format(template, args, classReference.getName(), args));
    expression.replace(closure);
  }
}
