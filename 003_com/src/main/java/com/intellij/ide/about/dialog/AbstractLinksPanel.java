package com.intellij.ide.about.dialog;

import com.intellij.ide.dialogs.ActionContext;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.gdpr.dialog.ActionState;
import com.intellij.ide.session.Descriptor;

/**
 * A card of the account dialog that lists links, for the component it describes, in the dialog's context; its values
 * are kept as in any card model.
 */
public abstract class AbstractLinksPanel extends RemoteModelBridge {
  protected final Descriptor descriptor;
  protected final ActionContext context;
  protected final ActionState state;

  /**
   * The key goes only to the card-model base; the descriptor, context and state are kept as given
   * for subclasses to read.
   */
  protected AbstractLinksPanel(Descriptor descriptor, ActionContext context, ActionState state, long key, CardOwner owner) {
    super(key, owner);
    this.descriptor = descriptor;
    this.context = context;
    this.state = state;
  }
}
