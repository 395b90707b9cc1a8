// Stand-in for the platform's ProjectViewNode: a node of the project view, with the settings it is shown with, which
// files it holds, and its presentation (made by update).
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ProjectViewNode<Value> extends AbstractTreeNode<Value> {
  private final ViewSettings mySettings;

  protected ProjectViewNode(Project project, Value value, ViewSettings viewSettings) {
    super(project, value);
    mySettings = viewSettings;
  }

  public final ViewSettings getSettings() {
    return mySettings;
  }

  /** Whether the file is shown under this node. */
  public abstract boolean contains(VirtualFile file);

  /** The file the node shows, if any. */
  public VirtualFile getVirtualFile() {
    return null;
  }

  /** Whether the node stands for the element (its value, or the file it shows). */
  public boolean canRepresent(Object element) {
    return element != null && (element.equals(getValue()) || element.equals(getVirtualFile()));
  }

  /** Fills the presentation the node is shown with. */
  protected abstract void update(PresentationData presentation);

  /** The node's presentation, freshly made. */
  public PresentationData getPresentation() {
    PresentationData presentation = new PresentationData();
    update(presentation);
    return presentation;
  }

  /** The text the tree shows for the node. */
  @Override
  public String getName() {
    String text = getPresentation().getPresentableText();
    return text != null ? text : super.getName();
  }
}
