// Stand-in for the platform's EdtExecutorService: an executor that runs its tasks on the AWT event thread.
package com.intellij.util.concurrency;

import javax.swing.SwingUtilities;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

public final class EdtExecutorService extends AbstractExecutorService {
  private static final EdtExecutorService INSTANCE = new EdtExecutorService();

  private EdtExecutorService() {
  }

  public static EdtExecutorService getInstance() {
    return INSTANCE;
  }

  @Override
  public void execute(Runnable command) {
    // Posts straight to the Swing queue, unlike the platform, which goes through the application's
    // invokeLater with a modality state.
    SwingUtilities.invokeLater(command);
  }

  @Override
  public void shutdown() {
    throw new UnsupportedOperationException("The event thread's executor is not shut down");
  }

  @Override
  public List<Runnable> shutdownNow() {
    throw new UnsupportedOperationException("The event thread's executor is not shut down");
  }

  @Override
  public boolean isShutdown() {
    return false;
  }

  @Override
  public boolean isTerminated() {
    return false;
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    return false;
  }
}
