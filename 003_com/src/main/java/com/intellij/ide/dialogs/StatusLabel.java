package com.intellij.ide.dialogs;

import com.intellij.ide.about.dialog.ConnectionInfo;

import javax.swing.JLabel;

/** Shows the state of the account connection at the bottom of a dialog. */
public class StatusLabel extends JLabel {
  final ConnectionInfo connectionInfo;

  /**
   * This takes a char, a short and an int where the other constructor takes one long; both keep
   * only the connection info.
   */
  public StatusLabel(char keyHigh, ConnectionInfo connectionInfo, short keyMid, int keyLow) {
    this.connectionInfo = connectionInfo;
  }

  public StatusLabel(long key, ConnectionInfo connectionInfo) {
    this.connectionInfo = connectionInfo;
  }
}
