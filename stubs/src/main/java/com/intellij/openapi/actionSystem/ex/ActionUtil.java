// Stand-in for the platform's ActionUtil: clearActions drops the actions registered on a component by their shortcuts
// (AnAction.registerCustomShortcutSet puts them in the component's input and action maps).
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class ActionUtil {
  private ActionUtil() {
  }

  public static void clearActions(JComponent component) {
    InputMap inputMap = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap actionMap = component.getActionMap();
    KeyStroke[] strokes = inputMap.keys();
    if (strokes == null) return;
    for (KeyStroke stroke : strokes) {
      Object key = inputMap.get(stroke);
      if (key instanceof AnAction) {
        inputMap.remove(stroke);
        actionMap.remove(key);
      }
    }
  }
}
