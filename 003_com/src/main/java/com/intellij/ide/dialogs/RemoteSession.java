package com.intellij.ide.dialogs;

import com.intellij.ide.gdpr.dialog.ActionState;
import com.intellij.ide.session.Descriptor;

/** The session a card of the account dialog loads its content through. */
public final class RemoteSession {
  final ActionState state;
  final ActionContext context;
  final Descriptor descriptor;

  /**
   * The key sits between state and context but is not stored; the other three are kept as given.
   */
  public RemoteSession(ActionState state, long key, ActionContext context, Descriptor descriptor) {
    this.state = state;
    this.context = context;
    this.descriptor = descriptor;
  }
}
