// Stand-in for the platform's StatusBarWidgetsManager (a project service): updates the widget a factory makes on
// the project's status bar. The stand-in IDE shows no status bar, so there is no widget to update.
package com.intellij.openapi.wm.impl.status.widget;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

@Service(Service.Level.PROJECT)
public final class StatusBarWidgetsManager {
  /**
   * Does nothing here; the platform adds or removes the factory's widget.
   */
  public void updateWidget(Class<? extends StatusBarWidgetFactory> factoryExtension) {
  }
}
