// Stand-in for the platform's CustomComponentExtensionWithSwingRenderer: a custom control of options panes, drawn
// with Swing from data that is kept as a string.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.options.OptCustom;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public abstract class CustomComponentExtensionWithSwingRenderer<T> {
  private final String myComponentId;

  protected CustomComponentExtensionWithSwingRenderer(String componentId) {
    myComponentId = componentId;
  }

  public abstract JComponent render(T data, Project project);

  public abstract String serializeData(T data);

  public abstract T deserializeData(String data);

  /** The control of an options pane that shows this component with the data. */
  public OptCustom component(T data) {
    return new OptCustom(myComponentId, serializeData(data));
  }
}
