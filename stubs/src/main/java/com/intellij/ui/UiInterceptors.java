// Stand-in for the platform's UiInterceptors: a UI that would be shown (a dialog) goes to the interceptor registered for
// its kind instead, once; the host's commands answer a refactoring's dialog this way, as a person would.
package com.intellij.ui;

import java.util.ArrayDeque;
import java.util.Deque;

public final class UiInterceptors {
  private static final Deque<UiInterceptor<?>> ourInterceptors = new ArrayDeque<>();

  private UiInterceptors() {
  }

  public static void register(UiInterceptor<?> interceptor) {
    ourInterceptors.add(interceptor);
  }

  /** Forgets the interceptors not used. */
  public static void clear() {
    ourInterceptors.clear();
  }

  /** Hands the component to the first interceptor registered for its kind (which is used up); false when there is none. */
  public static boolean tryIntercept(Object component) {
    UiInterceptor<?> interceptor = ourInterceptors.peek();
    // A mismatch returns false and keeps the interceptor; the platform's removes it and throws.
    if (interceptor == null || !interceptor.myClass.isInstance(component)) return false;
    ourInterceptors.poll();
    interceptor.intercept(component);
    return true;
  }

  public abstract static class UiInterceptor<C> {
    private final Class<C> myClass;

    protected UiInterceptor(Class<C> uiComponentClass) {
      myClass = uiComponentClass;
    }

    private void intercept(Object component) {
      doIntercept(myClass.cast(component));
    }

    protected abstract void doIntercept(C component);
  }
}
