// Stand-in for the platform's ActionCallback: the outcome of an action that finishes later; what waits for it runs
// when it is done (at once when it already is).
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  private final List<Runnable> myWhenDone = new ArrayList<>();
  private boolean myDone;

  public void setDone() {
    List<Runnable> waiting;
    synchronized (this) {
      if (myDone) return;
      myDone = true;
      waiting = new ArrayList<>(myWhenDone);
      myWhenDone.clear();
    }
    waiting.forEach(Runnable::run);
  }

  public synchronized boolean isDone() {
    return myDone;
  }

  public ActionCallback doWhenDone(Runnable runnable) {
    synchronized (this) {
      if (!myDone) {
        myWhenDone.add(runnable);
        return this;
      }
    }
    runnable.run();
    return this;
  }
}
