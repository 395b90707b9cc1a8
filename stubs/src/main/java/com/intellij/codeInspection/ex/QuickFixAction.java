// Stand-in for the platform's QuickFixAction: a fix the results view applies to the selected reference-graph nodes.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.ui.InspectionTree;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import java.util.ArrayList;
import java.util.List;

public abstract class QuickFixAction extends AnAction {
  protected final InspectionToolWrapper<?, ?> myToolWrapper;

  protected QuickFixAction(String text, Icon icon, KeyStroke keyStroke, InspectionToolWrapper<?, ?> toolWrapper) {
    // The icon argument is dropped here, while the platform's action shows it.
    super(text);
    myToolWrapper = toolWrapper;
    setShortcut(keyStroke);
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(InspectionTree.getSelectedRefElements(e).length > 0);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    applyFix(InspectionTree.getSelectedRefElements(e));
  }

  /** Applies the fix; false when it cannot be applied (a node whose code is gone). */
  protected boolean applyFix(RefEntity[] refElements) {
    for (RefEntity refElement : refElements) {
      if (!refElement.isValid()) return false;
    }
    return true;
  }

  /** Takes the nodes, and those they own, out of their reference graph. */
  protected static void removeElements(RefEntity[] refElements, Project project, InspectionToolWrapper<?, ?> toolWrapper) {
    List<RefElement> deleted = new ArrayList<>();
    for (RefEntity refElement : refElements) {
      if (refElement instanceof RefElement element && !deleted.contains(element)) {
        refElement.getRefManager().removeRefElement(element, deleted);
      }
    }
  }
}
