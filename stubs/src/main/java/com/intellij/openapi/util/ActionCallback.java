// Stand-in for the platform's ActionCallback: the outcome of an action that finishes later, done or rejected (with a
// reason); what waits for it runs when it is done or rejected (at once when it already is).
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  private final List<Runnable> myWhenDone = new ArrayList<>();
  private final List<Runnable> myWhenRejected = new ArrayList<>();
  private boolean myDone;
  private String myError;

  public void setDone() {
    List<Runnable> waiting;
    synchronized (this) {
      if (myDone || myError != null) return;
      myDone = true;
      waiting = new ArrayList<>(myWhenDone);
      myWhenDone.clear();
    }
    waiting.forEach(Runnable::run);
  }

  /** Rejects the action with the reason given (a first rejection, or being done already, stays). */
  public void reject(String error) {
    List<Runnable> waiting;
    synchronized (this) {
      if (myDone || myError != null) return;
      myError = error;
      waiting = new ArrayList<>(myWhenRejected);
      myWhenRejected.clear();
    }
    waiting.forEach(Runnable::run);
  }

  public synchronized boolean isRejected() {
    return myError != null;
  }

  public synchronized String getError() {
    return myError;
  }

  public ActionCallback doWhenRejected(Runnable runnable) {
    synchronized (this) {
      if (myError == null) {
        myWhenRejected.add(runnable);
        return this;
      }
    }
    runnable.run();
    return this;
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
