/*
 * Both result methods build the same list with suggestNames, which first finds the parameter
 * through getParameterName. The first name becomes the template's default text, and all of them
 * become lookup items, each prefixed with $.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests an argument for a function parameter: the variables defined before the caret in the enclosing function,
 * those whose name is the parameter's own first, then those whose name contains it or is contained in it. With no such
 * variable the parameter's name itself is offered.
 */
public class PhpSuggestFunctionParameterMacro extends Macro {
  @Override
  public String getName() {
    return "phpSuggestFunctionParameter";
  }

  @Override
  public @Nullable Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    List<String> names = suggestNames(context);
    // No result only when the parameter cannot be found, because suggestNames otherwise falls back
    // to the parameter's name.
    return names.isEmpty() ? null : new TextResult("$" + names.get(0));
  }

  @Override
  public LookupElement @Nullable [] calculateLookupItems(Expression @NotNull [] params, ExpressionContext context) {
    List<String> names = suggestNames(context);
    return names.isEmpty() ? null : names.stream().map(name -> LookupElementBuilder.create("$" + name)).toArray(LookupElement[]::new);
  }

  /** The parameter the argument at the caret is passed to: the call's parameter at the argument's position. */
  protected @Nullable String getParameterName(@NotNull ExpressionContext context) {
    PsiElement element = context.getPsiElementAtStartOffset();
    ParameterList arguments = PhpPsiUtil.getParentOfClass(element, false, ParameterList.class);
    // Only the argument list of a call whose target resolves to a function counts. Any other caret
    // position gives no parameter.
    if (arguments == null || !(arguments.getParent() instanceof FunctionReference reference)) return null;
    if (!(reference.resolve() instanceof Function function)) return null;
    int index = 0;
    for (PsiElement argument : arguments.getParameters()) {
      // Arguments that end strictly before the caret are counted. In foo($a, |) that gives index
      // 1, while in foo($a|) $a ends at the caret and the index stays 0.
      if (argument.getTextRange().getEndOffset() < context.getStartOffset()) index++;
    }
    Parameter[] parameters = function.getParameters();
    // An index past the last declared parameter gives null, so nothing is suggested.
    return index < parameters.length ? parameters[index].getName() : null;
  }

  private @NotNull List<String> suggestNames(@NotNull ExpressionContext context) {
    String parameterName = getParameterName(context);
    if (parameterName == null) return new ArrayList<>();
    PsiElement element = context.getPsiElementAtStartOffset();
    PhpScopeHolder scope = PsiTreeUtil.getParentOfType(element, PhpScopeHolder.class);
    // Each name is kept once, in the order found: the enclosing function's parameters first, then
    // variables.
    Set<String> defined = new LinkedHashSet<>();
    if (scope instanceof Function function) {
      for (Parameter parameter : function.getParameters()) defined.add(parameter.getName());
    }
    if (scope != null) {
      for (Variable variable : PsiTreeUtil.findChildrenOfType(scope, Variable.class)) {
        // Only variables that end at or before the caret are taken, and $this is left out.
        if (variable.getTextRange().getEndOffset() <= context.getStartOffset() && !"this".equals(variable.getName())) {
          defined.add(variable.getName());
        }
      }
    }
    // The match ignores case. For parameter userId, a variable userid is exact, while id and
    // currentUserId are similar.
    String wanted = parameterName.toLowerCase(Locale.ROOT);
    List<String> exact = new ArrayList<>();
    List<String> similar = new ArrayList<>();
    for (String name : defined) {
      String lower = name.toLowerCase(Locale.ROOT);
      // An empty name would be contained in any parameter name, so it is never taken as similar.
      if (lower.equals(wanted)) exact.add(name);
      else if (!lower.isEmpty() && (lower.contains(wanted) || wanted.contains(lower))) similar.add(name);
    }
    exact.addAll(similar);
    // With no match, the parameter's own name is offered.
    if (exact.isEmpty()) exact.add(parameterName);
    return exact;
  }
}
