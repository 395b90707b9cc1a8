// Stand-in for the platform's NonBlockingReadAction: a computation run under the read lock, either at once on this
// thread or later on an executor, whose result then goes to a consumer on the UI thread; it is dropped once one of its
// expiration conditions holds, and waits for smart mode when asked to.
package com.intellij.openapi.application;

import org.jetbrains.concurrency.AsyncPromise;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class NonBlockingReadAction<T> {
  private final Callable<? extends T> myComputation;
  private final List<BooleanSupplier> myExpirations = new ArrayList<>();
  private Project mySmartModeProject;
  private Consumer<? super T> myUiConsumer;
  private ModalityState myModality;

  NonBlockingReadAction(Callable<? extends T> computation) {
    myComputation = computation;
  }

  /** Runs once the project's documents are committed to their trees; this host commits every change at once, so there is nothing to wait for. */
  public NonBlockingReadAction<T> withDocumentsCommitted(Project project) {
    return this;
  }

  public NonBlockingReadAction<T> inSmartMode(Project project) {
    mySmartModeProject = project;
    return this;
  }

  public NonBlockingReadAction<T> expireWhen(BooleanSupplier expired) {
    myExpirations.add(expired);
    return this;
  }

  public NonBlockingReadAction<T> expireWith(Disposable parent) {
    boolean[] disposed = new boolean[1];
    Disposer.register(parent, () -> disposed[0] = true);
    return expireWhen(() -> disposed[0]);
  }

  /** Runs only the last of the submitted actions that share these keys: here each submitted action runs. */
  public NonBlockingReadAction<T> coalesceBy(Object... equality) {
    return this;
  }

  /**
   * The modality is stored but unused here; the platform runs the consumer under it.
   */
  public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction) {
    myModality = modality;
    myUiConsumer = uiThreadAction;
    return this;
  }

  private boolean isExpired() {
    for (BooleanSupplier expiration : myExpirations) {
      if (expiration.getAsBoolean()) return true;
    }
    return false;
  }

  private T compute() {
    if (isExpired()) throw new ProcessCanceledException();
    // Never restarted when a write action comes, unlike the platform, which cancels and retries
    // the computation.
    return ReadAction.compute(() -> {
      try {
        return myComputation.call();
      }
      catch (RuntimeException e) {
        throw e;
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /** Computes the value on this thread and returns it. */
  public T executeSynchronously() {
    return compute();
  }

  /** Computes the value on the executor (after the indexes are ready, when asked), then hands it to the UI consumer. */
  public AsyncPromise<T> submit(Executor executor) {
    AsyncPromise<T> result = new AsyncPromise<>();
    Runnable task = () -> executor.execute(() -> {
      try {
        T value = compute();
        if (myUiConsumer != null) {
          ApplicationManager.getApplication().invokeLater(() -> {
            if (!isExpired()) myUiConsumer.accept(value);
          });
        }
        result.complete(value);
      }
      catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    if (mySmartModeProject != null) DumbService.getInstance(mySmartModeProject).runWhenSmart(task);
    else task.run();
    return result;
  }
}
