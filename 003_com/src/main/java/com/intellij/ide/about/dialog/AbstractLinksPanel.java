package com.intellij.ide.about.dialog;

import com.intellij.ide.dialogs.ActionContext;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.gdpr.dialog.ActionState;
import com.intellij.ide.session.Descriptor;

/** A card of the account dialog that lists links, for the component it describes, in the dialog's context. */
public abstract class AbstractLinksPanel {
  protected final Descriptor descriptor;
  protected final ActionContext context;
  protected final ActionState state;
  protected final CardOwner owner;

  protected AbstractLinksPanel(Descriptor descriptor, ActionContext context, ActionState state, long key, CardOwner owner) {
    this.descriptor = descriptor;
    this.context = context;
    this.state = state;
    this.owner = owner;
  }
}
