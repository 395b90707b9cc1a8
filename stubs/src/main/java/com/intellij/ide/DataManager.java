// Stand-in for the platform's DataManager: the data context of a Swing component: the data (project, editor, element…)
// that its component tree provides through client properties named by the data keys.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;
import javax.swing.JComponent;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() {
    return INSTANCE;
  }

  /** Data asked of the context is looked up on the component, then on its parents. */
  public DataContext getDataContext(Component component) {
    return dataId -> {
      for (Component c = component; c != null; c = c.getParent()) {
        if (c instanceof JComponent jComponent && jComponent.getClientProperty(dataId) != null) return jComponent.getClientProperty(dataId);
      }
      return null;
    };
  }
}
