// Stand-in for the platform's KeymapUtil: this host has no keymap, so an action has no keyboard shortcuts in it.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.ShortcutSet;

import javax.swing.KeyStroke;

public final class KeymapUtil {
  private KeymapUtil() {
  }

  public static ShortcutSet getActiveKeymapShortcuts(String actionId) {
    return () -> new KeyStroke[0];
  }

  /** The text of the action's first keyboard shortcut, empty when it has none. */
  public static String getFirstKeyboardShortcutText(String actionId) {
    KeyStroke[] strokes = getActiveKeymapShortcuts(actionId).getKeyStrokes();
    return strokes.length == 0 ? "" : strokes[0].toString();
  }
}
