package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaching-definitions analysis for the checks that name what they test by its fully qualified name, such as
 * function_exists('foo') or class_exists('A\B'): the name in the first argument is taken as an FQN (\foo, \A\B), to
 * match the FQN of the reference that is checked.
 */
public class PhpFqnSimpleFunctionDefinedDfaAnalyzer extends PhpSimpleFunctionDefinedDFAnalyzer {
  public PhpFqnSimpleFunctionDefinedDfaAnalyzer(String... functionNames) {
    super(functionNames);
  }

  @Override
  protected @Nullable String getParameterStringRepresentation(@NotNull FunctionReference functionReference) {
    String name = super.getParameterStringRepresentation(functionReference);
    // Empty, blank or null names are returned as they are. Other names are trimmed first, so " A\B
    // " yields the FQN of "A\B", which matches the checked reference's FQN.
    return StringUtil.isEmptyOrSpaces(name) ? name : PhpLangUtil.toFQN(name.trim());
  }
}
