// Stand-in for the platform's ImmediateFullValueEvaluator: a full value that is known already.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public class ImmediateFullValueEvaluator extends XFullValueEvaluator {
  private final String myFullValue;

  public ImmediateFullValueEvaluator(@NotNull String fullValue) {
    myFullValue = fullValue;
  }

  @Override
  public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
    callback.evaluated(myFullValue);
  }
}
