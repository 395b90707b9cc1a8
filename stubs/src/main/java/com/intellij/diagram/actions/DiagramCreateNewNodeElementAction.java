// Stand-in for the diagram framework's DiagramCreateNewNodeElementAction: an action of a node that adds an element
// (a member) to it: prepare asks what to add (null when nothing is), execute adds it.
package com.intellij.diagram.actions;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

public abstract class DiagramCreateNewNodeElementAction<T, C> extends AnAction {
  protected DiagramCreateNewNodeElementAction(String name, Icon icon) {
    super(name, null, icon);
  }

  public abstract boolean isEnabledOn(T element);

  public abstract C prepare(T element, DiagramBuilder builder);

  public abstract void execute(DiagramBuilder builder, C data, AnActionEvent e);

  public abstract String getActionName();

  /** Run from the diagram window on its selected node (the window is the host's: nothing is selected here). */
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
