/*
 * Quick fix that turns a first-class callable such as `foo(...)` into an arrow function calling
 * the same function. It is shown only when the project supports arrow-function syntax. On invoke
 * it first edits the call in place, changing its `...` token, and then wraps the edited text in
 * `fn(...) =>`. Whether arguments are forwarded depends on the parameters of the functions the
 * call resolves to.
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceFirstClassCallableWithArrowFunQuickFix extends PsiUpdateModCommandAction<PhpCallableFunction> {

  public PhpReplaceFirstClassCallableWithArrowFunQuickFix(@NotNull PhpCallableFunction function) {
    super(function);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("replace.with.arrow.function");
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpCallableFunction element) {
    return PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(context.project()) ? Presentation.of(getFamilyName()) : null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpCallableFunction expression, @NotNull ModPsiUpdater updater) {
    PsiElement variadic = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.opVARIADIC);
    // Without the `...` token the element is not in first-class callable form, so nothing is
    // changed.
    if (variadic == null) return;
    ResolveResult[] resolveResults = expression.multiResolve(false);
    List<Function> functions = StreamEx.of(resolveResults).map(ResolveResult::getElement).select(Function.class).toList();
    boolean hasParameters = ContainerUtil.exists(functions, f -> f.getParameters().length > 0);
    // Forward arguments when nothing resolved or any resolved function declares parameters; a
    // parameterless function gets no `$args`.
    String args = functions.isEmpty() || hasParameters ? "...$args" : "";
    if (args.isEmpty()) {
      // Removing the token turns `foo(...)` into the plain call `foo()`, to match the empty `fn()`
      // parameter list.
      variadic.delete();
    }
    else {
      // Inserting `$args` right after the token turns `foo(...)` into `foo(...$args)`.
      expression.addAfter(PhpPsiElementFactory.createVariable(context.project(), "args", true), variadic);
    }
    // The call text is read only after the edit above, so the result is for example `fn(...$args)
    // => foo(...$args)`.
    String closureText = String.format("fn(%s) => %s", args, expression.getText());
    PsiElement closure = PhpPsiElementFactory.createFromText(context.project(), PhpElementTypes.CLOSURE, closureText);
    expression.replace(closure);
  }
}
