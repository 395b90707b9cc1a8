// Stand-in for the platform's Pass: a callback that is handed one value.
package com.intellij.openapi.util;

import java.util.function.Consumer;

public abstract class Pass<T> implements Consumer<T> {
  public abstract void pass(T t);

  @Override
  public void accept(T t) {
    pass(t);
  }
}
