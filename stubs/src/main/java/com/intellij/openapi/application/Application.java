// Stand-in for the platform's Application: the application-level service container and its threading calls.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void invokeAndWait(Runnable runnable);

  boolean isDispatchThread();

  /** Whether this thread may start a write action (here: the event thread holds that right). */
  default boolean isWriteIntentLockAcquired() {
    return isDispatchThread();
  }

  /** Runs later on the event thread; the host shows no modal progress, so every modality state runs the same. */
  default void invokeLater(Runnable runnable, ModalityState state) {
    invokeLater(runnable);
  }

  /** Runs later on the event thread, unless the condition tells it has expired by then. */
  default void invokeLater(Runnable runnable, com.intellij.openapi.util.Condition<?> expired) {
    invokeLater(() -> {
      if (!expired.value(null)) runnable.run();
    });
  }

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  /** Saves what is unsaved: the changed documents (the host keeps no settings files). */
  default void saveAll() {
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments();
  }

  /** Whether the IDE runs in its internal (developer) mode, set by the "idea.is.internal" system property. */
  default boolean isInternal() {
    return Boolean.getBoolean("idea.is.internal");
  }

  void runReadAction(Runnable action);

  /** Computes the value in a read action. */
  default <T> T runReadAction(com.intellij.openapi.util.Computable<T> computation) {
    java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<>();
    runReadAction((Runnable)() -> result.set(computation.compute()));
    return result.get();
  }

  /** Whether one of the application's windows is the active window; a headless run (a command or a test) has no windows
   *  and is itself what the user runs, so it counts as active. */
  default boolean isActive() {
    if (java.awt.GraphicsEnvironment.isHeadless()) return true;
    return java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != null;
  }

  /** Whether documents may be saved now (always here). */
  default boolean isSaveAllowed() {
    return true;
  }

  /** Whether this thread may read the model (here always: reads need no lock). */
  /** Fails when the current thread has no read access. */
  default void assertReadAccessAllowed() {
    if (!isReadAccessAllowed()) throw new IllegalStateException("Read access is allowed from inside read-action only");
  }

  /**
   * Always true, so assertReadAccessAllowed never fails; the platform allows reads only inside a
   * read action or with write intent.
   */
  default boolean isReadAccessAllowed() {
    return true;
  }

  /** Fails when called on the event thread. */
  default void assertIsNonDispatchThread() {
    if (isDispatchThread()) throw new IllegalStateException("Must not be called on the event dispatch thread");
  }

  void runWriteAction(Runnable action);

  /** Runs the computation as a write action and gives its value. */
  default <T> T runWriteAction(com.intellij.openapi.util.Computable<T> computation) {
    java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<>();
    runWriteAction(() -> result.set(computation.compute()));
    return result.get();
  }

  java.util.concurrent.Future<?> executeOnPooledThread(Runnable action);

  /** Computes the value on a pooled thread; the future gives it. */
  default <T> java.util.concurrent.Future<T> executeOnPooledThread(java.util.concurrent.Callable<T> action) {
    java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(action);
    executeOnPooledThread((Runnable)task);
    return task;
  }

  /** Tells [listener] of each write action until [parent] is disposed. */
  void addApplicationListener(ApplicationListener listener, com.intellij.openapi.Disposable parent);

  /** Ends the application: its services are disposed (the launcher then returns; nothing restarts here). */
  default void exit(boolean force, boolean exitConfirmed, boolean restart) {
    dispose();
  }
}
