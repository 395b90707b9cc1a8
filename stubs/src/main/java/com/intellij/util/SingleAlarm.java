// Stand-in for the platform's SingleAlarm: one task run after a delay on the event thread; a new request replaces the
// one still waiting, and nothing runs once the scope it was made in has ended.
package com.intellij.util;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class SingleAlarm {
  private final Alarm myAlarm = new Alarm();
  private final int myDelay;
  private final CoroutineScope myScope;
  private final Runnable myTask;

  private SingleAlarm(int delay, CoroutineScope scope, Runnable task) {
    myDelay = delay;
    myScope = scope;
    myTask = task;
  }

  public static SingleAlarm singleEdtAlarm(int delay, CoroutineScope scope, Runnable task) {
    return new SingleAlarm(delay, scope, task);
  }

  /** Drops the waiting request and asks again (forceRun: even when the task ran a moment ago). */
  public void cancelAndRequest(boolean forceRun) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> {
      if (CoroutineScopeKt.isActive(myScope)) myTask.run();
    }, myDelay);
  }
}
