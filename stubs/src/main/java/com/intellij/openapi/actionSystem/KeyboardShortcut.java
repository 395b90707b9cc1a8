// Stand-in for the platform's KeyboardShortcut: one key stroke, or two pressed one after the other.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class KeyboardShortcut extends Shortcut {
  private final KeyStroke myFirstKeyStroke;
  private final KeyStroke mySecondKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
    myFirstKeyStroke = firstKeyStroke;
    mySecondKeyStroke = secondKeyStroke;
  }

  @Override
  public KeyStroke getFirstKeyStroke() {
    return myFirstKeyStroke;
  }

  public KeyStroke getSecondKeyStroke() {
    return mySecondKeyStroke;
  }

  /** The shortcut of one key stroke written as Swing writes them ("control I"; the platform's "meta" is Swing's too). */
  public static KeyboardShortcut fromString(String keyStroke) {
    return new KeyboardShortcut(KeyStroke.getKeyStroke(keyStroke), null);
  }
}
