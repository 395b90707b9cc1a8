// Stand-in for the platform's Alarm: runs requests on the event thread after a delay, until its parent is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.Timer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Alarm implements Disposable {
  private final List<Timer> timers = new CopyOnWriteArrayList<>();

  public Alarm(Disposable parent) {
    Disposer.register(parent, this);
  }

  /** An alarm its owner disposes itself. */
  public Alarm() {
  }

  /** Drops the requests that have not run yet. */
  public void cancelAllRequests() {
    timers.forEach(Timer::stop);
    timers.clear();
  }

  public void addRequest(Runnable request, int delayMillis) {
    Timer timer = new Timer(delayMillis, null);
    timer.addActionListener(e -> {
      timers.remove(timer);
      request.run();
    });
    timer.setRepeats(false);
    timers.add(timer);
    timer.start();
  }

  @Override
  public void dispose() {
    cancelAllRequests();
  }
}
