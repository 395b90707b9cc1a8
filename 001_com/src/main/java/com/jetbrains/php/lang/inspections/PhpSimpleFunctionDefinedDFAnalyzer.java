/*
 * Serves as a reaching-definitions data-flow analyzer that knows which calls to a configured set
 * of functions mark their first argument as defined or undefined. When a condition is a matching
 * call, it reports the first argument's text as defined if the condition holds and undefined if it
 * fails. Any other condition goes to the parent analyzer.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSimpleFunctionDefinedDFAnalyzer extends PhpReachingDefinitionsDFAnalyzer {
  private final String[] myFunctionNames;

  /**
   * The names are matched against a call's name using PHP function-name equality, not exact string
   * comparison.
   */
  public PhpSimpleFunctionDefinedDFAnalyzer(String... functionNames) {
    myFunctionNames = functionNames;
  }

  @Override
  public @NotNull Result performDFA(@Nullable PsiElement condition, boolean result) {
    if (condition instanceof FunctionReference functionReference) {
      // A call must pass both the subclass-overridable suitability check and the name match before
      // its argument is examined.
      if (isSuitableFunctionReference(functionReference) && ContainerUtil.exists(myFunctionNames, functionName -> PhpLangUtil.equalsFunctionNames(functionName, functionReference.getName()))) {
        String name = getParameterStringRepresentation(functionReference);

        // If the argument text is null or blank, no name can be tracked, so control falls through
        // to the parent analyzer.
        if (!StringUtil.isEmptyOrSpaces(name)) {
          Result dfaResult = new Result();

          // `result` is the branch being analyzed: true records the name as defined, false records
          // it as undefined.
          if (result) {
            dfaResult.addDefined(name);
          }
          else {
            dfaResult.addUndefined(name);
          }

          return dfaResult;
        }
      }
    }

    return super.performDFA(condition, result);
  }

  /**
   * By default this excludes method calls such as `$x->foo()`, because MethodReference is a kind
   * of FunctionReference; subclasses may widen or narrow this.
   */
  protected boolean isSuitableFunctionReference(@NotNull FunctionReference condition) {
    return !(condition instanceof MethodReference);
  }

  protected @Nullable String toString(PsiElement parameter) {
    return PhpCodeInsightUtil.toString(parameter, false);
  }

  /**
   * This takes the text of the first argument only, rendered through the overridable toString
   * hook.
   */
  protected @Nullable String getParameterStringRepresentation(@NotNull FunctionReference functionReference) {
    return toString(functionReference.getParameter(0));
  }
}
