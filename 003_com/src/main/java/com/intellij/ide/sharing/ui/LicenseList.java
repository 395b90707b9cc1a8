package com.intellij.ide.sharing.ui;

import com.intellij.ide.dialogs.ActionContext;
import com.intellij.ide.licensing.Descriptor;
import com.intellij.ui.components.JBList;

import javax.swing.DefaultListModel;

/** The list of licences a {@link LicenseListPanel} shows, in the dialog's context. */
final class LicenseList extends JBList<Descriptor> {
  final ActionContext context;

  /**
   * key is not kept; the list shows the given model, so changes to that model appear in it.
   */
  LicenseList(DefaultListModel<Descriptor> model, long key, ActionContext context) {
    super(model);
    this.context = context;
  }
}
