// Stand-in for the platform's AbstractTreeNode: a node of a project view tree, with its value and children.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

import java.util.Collection;

public abstract class AbstractTreeNode<T> {
  protected final Project myProject;
  private final T value;
  private AbstractTreeNode<?> parent;

  protected AbstractTreeNode(Project project, T value) {
    myProject = project;
    this.value = value;
  }

  public abstract Collection<? extends AbstractTreeNode<?>> getChildren();

  public Project getProject() {
    return myProject;
  }

  public T getValue() {
    return value;
  }

  public AbstractTreeNode<?> getParent() {
    return parent;
  }

  public void setParent(AbstractTreeNode<?> parent) {
    this.parent = parent;
  }

  public boolean canNavigate() {
    return false;
  }

  public void navigate(boolean requestFocus) {
  }

  /** The node's name as the tree shows it: a file's or folder's name, else its value. */
  public String getName() {
    return value instanceof com.intellij.openapi.vfs.VirtualFile file ? file.getName()
           : value instanceof com.intellij.psi.PsiFileSystemItem item ? item.getName() : String.valueOf(value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
