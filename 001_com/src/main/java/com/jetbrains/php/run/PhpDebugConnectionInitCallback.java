package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.util.connection.PhpConnectionInitCallback;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a debug run wait until its debug server is ready for connections (or could not be made ready) before it starts
 * what connects to it; a server that failed is reported as the run's execution error.
 */
public class PhpDebugConnectionInitCallback implements PhpConnectionInitCallback {
  /**
   * A count of one: the first onInit releases every waiter, and any later call only overwrites the
   * error.
   */
  private final CountDownLatch myInitialized = new CountDownLatch(1);
  private volatile @Nullable String myError;

  @Override
  public void onInit(@Nullable String error) {
    // The error is written before the count drops, so a waiter released by the latch reads this
    // error and not an older one.
    myError = error;
    myInitialized.countDown();
  }

  /** Blocks until the server is ready or failed; a failure is reported for the environment's run. */
  public void waitForInitialization(@NotNull Project project, @NotNull ExecutionEnvironment env) {
    String error = awaitInitialization();
    if (StringUtil.isNotEmpty(error)) {
      ProgramRunnerUtil.handleExecutionError(project, env, new ExecutionException(error), env.getRunProfile());
    }
  }

  /** Blocks until the server is ready or failed, and gives its failure (null when it is ready or the wait was interrupted). */
  protected @Nullable String awaitInitialization() {
    try {
      myInitialized.await();
    }
    catch (InterruptedException e) {
      // Keeps the thread's interrupt flag for its caller; the run then goes on as if the server
      // were ready.
      Thread.currentThread().interrupt();
      return null;
    }
    return myError;
  }
}
