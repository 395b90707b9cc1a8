package com.intellij.ide.gdpr.dialog;

import com.intellij.ide.remote.RemotePeer;
import com.intellij.openapi.application.Application;

/** A session of the application with a remote peer: attached to the peer, cancelled, closed. */
public abstract class SessionBase {
  protected final Application application;

  protected SessionBase(Application application) {
    this.application = application;
  }

  protected abstract void attach(long key, RemotePeer remotePeer);

  public abstract boolean isCancelled(long key);

  public abstract void cancel(long key);

  /**
   * This method is package-private, unlike the others. Only subclasses in this package can
   * implement it, so a subclass elsewhere cannot be concrete.
   */
  abstract void fireClosed(char keyHigh, short keyMiddle, int keyLow);
}
