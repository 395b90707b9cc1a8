package com.jetbrains.php.completion.expectedArguments;

import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

/** An instance method call on a local variable of the method's class whose result is one of the expected arguments: "$var->method()". */
public class PhpExpectedInstanceMethodCallArgumentLookupElement extends PhpExpectedFunctionCallArgumentLookupElement {
  private final String myVariableName;

  public PhpExpectedInstanceMethodCallArgumentLookupElement(@NotNull Method method, @NotNull String variableName) {
    super(method);
    myVariableName = variableName;
  }

  @Override
  protected @NotNull String getQualifier() {
    // The stored name has no "$". Example: variable "repo" gives the qualifier "$repo->".
    return "$" + myVariableName + "->";
  }
}
