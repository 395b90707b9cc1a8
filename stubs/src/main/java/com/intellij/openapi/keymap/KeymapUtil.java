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

  /** The text of the action's first keyboard shortcut: this host's keymap binds none, so it is empty. */
  public static String getFirstKeyboardShortcutText(com.intellij.openapi.actionSystem.AnAction action) {
    KeyStroke[] strokes = getActiveKeymapShortcuts(null).getKeyStrokes();
    return action == null || strokes.length == 0 ? "" : strokes[0].toString();
  }
}
