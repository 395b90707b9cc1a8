// Stand-in for the platform's Shortcut: a way to run an action from the keyboard.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public abstract class Shortcut {
  /** The key stroke that starts the shortcut. */
  public abstract KeyStroke getFirstKeyStroke();
}
