// Stand-in for the platform's CustomShortcutSet: a fixed set of key strokes.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class CustomShortcutSet implements ShortcutSet {
  private final KeyStroke[] myKeyStrokes;

  public CustomShortcutSet(KeyStroke... keyStrokes) {
    myKeyStrokes = keyStrokes;
  }

  /** The first key strokes of the shortcuts. */
  public CustomShortcutSet(Shortcut... shortcuts) {
    // Second key strokes are dropped; the platform keeps whole shortcuts.
    myKeyStrokes = java.util.Arrays.stream(shortcuts).map(Shortcut::getFirstKeyStroke).toArray(KeyStroke[]::new);
  }

  /** The key stroke written as in KeyStroke.getKeyStroke (e.g. "meta M"); an unreadable one gives an empty set. */
  public static CustomShortcutSet fromString(String keyStroke) {
    KeyStroke stroke = KeyStroke.getKeyStroke(keyStroke);
    return stroke == null ? new CustomShortcutSet(new KeyStroke[0]) : new CustomShortcutSet(stroke);
  }

  @Override
  public KeyStroke[] getKeyStrokes() {
    return myKeyStrokes.clone();
  }
}
