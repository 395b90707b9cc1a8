// Stand-in for the platform's Alarm: runs requests after a delay, on the event thread (the default, or for a
// component) or on a pooled thread (ThreadToUse.POOLED_THREAD), until its parent is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import javax.swing.Timer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  /** Where the requests run. */
  public enum ThreadToUse {
    SWING_THREAD,
    POOLED_THREAD
  }

  private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(2, runnable -> {
    Thread thread = new Thread(runnable, "Alarm pool");
    thread.setDaemon(true);
    return thread;
  });

  private final ThreadToUse myThreadToUse;
  private final List<Timer> timers = new CopyOnWriteArrayList<>();
  private final List<ScheduledFuture<?>> myPooled = new CopyOnWriteArrayList<>();
  private volatile boolean myDisposed;

  public Alarm(Disposable parent) {
    this(ThreadToUse.SWING_THREAD, parent);
  }

  /** An alarm its owner disposes itself. */
  public Alarm() {
    this(ThreadToUse.SWING_THREAD, null);
  }

  public Alarm(ThreadToUse threadToUse) {
    this(threadToUse, null);
  }

  public Alarm(ThreadToUse threadToUse, Disposable parent) {
    myThreadToUse = threadToUse;
    if (parent != null) Disposer.register(parent, this);
  }

  /** An alarm whose requests run on the event thread for the component (the component itself is not watched). */
  public Alarm(JComponent component, Disposable parent) {
    this(ThreadToUse.SWING_THREAD, parent);
  }

  /** Drops the requests that have not run yet. */
  public void cancelAllRequests() {
    // Returns nothing here; the platform's cancelAllRequests returns how many requests it dropped.
    timers.forEach(Timer::stop);
    timers.clear();
    myPooled.forEach(future -> future.cancel(false));
    myPooled.clear();
  }

  public void addRequest(Runnable request, int delayMillis) {
    if (myDisposed) return;
    if (myThreadToUse == ThreadToUse.POOLED_THREAD) {
      ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
      synchronized (self) {
        self[0] = POOL.schedule(() -> {
          synchronized (self) {
            myPooled.remove(self[0]);
          }
          request.run();
        }, delayMillis, TimeUnit.MILLISECONDS);
        myPooled.add(self[0]);
      }
      return;
    }
    Timer timer = new Timer(delayMillis, null);
    timer.addActionListener(e -> {
      timers.remove(timer);
      request.run();
    });
    timer.setRepeats(false);
    timers.add(timer);
    timer.start();
  }

  /** A request run after the delay; the modality is the one of the dialog shown then (this host shows none of its own). */
  public void addRequest(Runnable request, int delayMillis, com.intellij.openapi.application.ModalityState modalityState) {
    // The modality state is ignored here, unlike the platform's Alarm, which runs the request in
    // it.
    addRequest(request, delayMillis);
  }

  public void addRequest(Runnable request, long delayMillis) {
    addRequest(request, (int)Math.min(Integer.MAX_VALUE, delayMillis));
  }

  /** A request for the alarm's component: run on the event thread after the delay. */
  public void addComponentRequest(Runnable request, int delayMillis) {
    addRequest(request, delayMillis);
  }

  /** Whether no request is waiting to run. */
  public boolean isEmpty() {
    return timers.isEmpty() && myPooled.isEmpty();
  }

  public int getActiveRequestCount() {
    return timers.size() + myPooled.size();
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }
}
