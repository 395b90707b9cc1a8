/*
 * Runs a connection's initialization step on a pooled I/O thread and waits for it on the calling
 * thread for at most the given timeout. execute returns true, and notifies the optional callback,
 * only when the step finishes in time without throwing. A timeout, a thrown exception or an
 * interrupt each return false after logging or restoring the interrupt state.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.process.ProcessIOExecutorService;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.ThrowableRunnable;
import com.jetbrains.php.util.connection.PhpConnectionInitCallback;
import com.jetbrains.php.util.connection.PhpDebugConnectionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the step that makes a debug server's listening socket ready, waiting at most the given time;
 * on success the callback is told, on failure or time-out the server is not ready.
 */
public final class PhpConnectionInitializationTask {
  private static final Logger LOG = Logger.getInstance(PhpConnectionInitializationTask.class);

  private final @NotNull ThrowableRunnable<PhpDebugConnectionException> myInit;
  private final @Nullable PhpConnectionInitCallback myCallback;
  private final @NotNull @Nls String myConnectionType;
  private final long myTimeoutMillis;

  public PhpConnectionInitializationTask(@NotNull ThrowableRunnable<PhpDebugConnectionException> init,
                                         @Nullable PhpConnectionInitCallback callback,
                                         @NotNull @Nls String connectionType,
                                         long timeoutMillis) {
    myInit = init;
    myCallback = callback;
    myConnectionType = connectionType;
    myTimeoutMillis = timeoutMillis;
  }

  /** Whether the socket is ready. */
  public boolean execute() {
    Future<?> future = ProcessIOExecutorService.INSTANCE.submit(() -> {
      myInit.run();
      // Returning null makes the lambda a Callable, which lets the checked exception thrown by run
      // escape into the Future as an ExecutionException.
      return null;
    });
    try {
      future.get(myTimeoutMillis, TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException e) {
      // Interrupts the still-running step so it does not keep working after the caller has given
      // up on it.
      future.cancel(true);
      LOG.warn("Initializing " + myConnectionType + " took longer than " + myTimeoutMillis + " ms");
      return false;
    }
    catch (ExecutionException e) {
      LOG.warn("Cannot initialize " + myConnectionType, e.getCause());
      return false;
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag that was cleared when get threw, so callers further up the
      // stack still see the interruption.
      Thread.currentThread().interrupt();
      return false;
    }
    if (myCallback != null) {
      myCallback.onInit(null);
    }
    return true;
  }
}
