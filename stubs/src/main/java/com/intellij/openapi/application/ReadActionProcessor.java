// Stand-in for the platform's ReadActionProcessor: a processor whose every step runs in a read action.
package com.intellij.openapi.application;

import com.intellij.util.Processor;

public abstract class ReadActionProcessor<T> implements Processor<T> {
  @Override
  public boolean process(T t) {
    return ReadAction.compute(() -> processInReadAction(t));
  }

  public abstract boolean processInReadAction(T t);
}
