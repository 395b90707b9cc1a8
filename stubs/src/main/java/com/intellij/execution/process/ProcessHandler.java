// Stand-in for the platform's ProcessHandler: the life of a process (start, text, termination or detach) told to listeners.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProcessHandler extends UserDataHolderBase {
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch myFinished = new CountDownLatch(1);
  /** Released once the listeners were told the process ended: waiting for the process waits for them, as on the platform. */
  private final CountDownLatch myListenersTold = new CountDownLatch(1);
  private volatile boolean myStartNotified;
  private volatile boolean myTerminating;
  private volatile Integer myExitCode;

  public void addProcessListener(@NotNull ProcessListener listener) {
    myListeners.add(listener);
  }

  public void removeProcessListener(@NotNull ProcessListener listener) {
    myListeners.remove(listener);
  }

  public void startNotify() {
    if (myStartNotified) return;
    myStartNotified = true;
    for (ProcessListener listener : myListeners) listener.startNotified(new ProcessEvent(this));
  }

  public boolean isStartNotified() {
    return myStartNotified;
  }

  public void destroyProcess() {
    if (isProcessTerminated() || myTerminating) return;
    myTerminating = true;
    for (ProcessListener listener : myListeners) listener.processWillTerminate(new ProcessEvent(this), true);
    destroyProcessImpl();
  }

  public void detachProcess() {
    if (isProcessTerminated() || myTerminating) return;
    myTerminating = true;
    for (ProcessListener listener : myListeners) listener.processWillTerminate(new ProcessEvent(this), false);
    detachProcessImpl();
  }

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  @Nullable
  public abstract OutputStream getProcessInput();

  public boolean isProcessTerminating() {
    return myTerminating && !isProcessTerminated();
  }

  public boolean isProcessTerminated() {
    return myFinished.getCount() == 0;
  }

  @Nullable
  public Integer getExitCode() {
    return myExitCode;
  }

  public boolean waitFor() {
    try {
      myListenersTold.await();
      return true;
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  /** As waitFor(long), for the callers that pass an int (a quality tool's timeout). */
  public boolean waitFor(int timeoutInMilliseconds) {
    return waitFor((long)timeoutInMilliseconds);
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myListenersTold.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : myListeners) listener.onTextAvailable(event, outputType);
  }

  /**
   * Unlike the platform's handler, which holds these events back until startNotify has run and
   * first sends processWillTerminate when nothing asked the process to stop, this stub sends
   * processTerminated at once and no processWillTerminate.
   */
  protected void notifyProcessTerminated(int exitCode) {
    if (isProcessTerminated()) return;
    myExitCode = exitCode;
    myTerminating = false;
    myFinished.countDown();
    try {
      for (ProcessListener listener : myListeners) listener.processTerminated(new ProcessEvent(this, exitCode));
    }
    finally {
      myListenersTold.countDown();
    }
  }

  protected void notifyProcessDetached() {
    notifyProcessTerminated(0);
  }
}
