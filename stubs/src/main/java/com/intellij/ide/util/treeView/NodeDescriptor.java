// Stand-in for the platform's NodeDescriptor: what a tree shows for one element (its name, icon and weight),
// refreshed by update().
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

public abstract class NodeDescriptor<E> {
  public static final int DEFAULT_WEIGHT = 30;

  protected final Project myProject;
  private final NodeDescriptor<?> myParentDescriptor;
  protected String myName;
  private Icon myIcon;
  private int myIndex = -1;

  public NodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  public NodeDescriptor<?> getParentDescriptor() {
    return myParentDescriptor;
  }

  public Project getProject() {
    return myProject;
  }

  /** Refreshes the shown name and icon; true when they changed. */
  public abstract boolean update();

  public abstract E getElement();

  public String getName() {
    return myName;
  }

  public Icon getIcon() {
    return myIcon;
  }

  protected void setIcon(Icon icon) {
    myIcon = icon;
  }

  /** Lighter nodes come first among siblings (see WeightBasedComparator). */
  public int getWeight() {
    return DEFAULT_WEIGHT;
  }

  public int getIndex() {
    return myIndex;
  }

  public void setIndex(int index) {
    myIndex = index;
  }

  public boolean expandOnDoubleClick() {
    return true;
  }

  public boolean isAutoExpandNode() {
    return false;
  }

  @Override
  public String toString() {
    return myName;
  }
}
