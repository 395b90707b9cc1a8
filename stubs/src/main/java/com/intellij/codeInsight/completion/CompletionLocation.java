// Stand-in for the platform's CompletionLocation: where completion runs, as the ranking's element features are told.
package com.intellij.codeInsight.completion;

public class CompletionLocation {
  private final CompletionParameters myParameters;

  public CompletionLocation(CompletionParameters parameters) {
    myParameters = parameters;
  }

  public CompletionParameters getCompletionParameters() {
    return myParameters;
  }
}
