// Stand-in for the platform's HierarchyNodeDescriptor: a node of a hierarchy tree, the element it stands for, and
// whether it is the tree's base.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class HierarchyNodeDescriptor extends NodeDescriptor<PsiElement> {
  public static final HierarchyNodeDescriptor[] EMPTY_ARRAY = new HierarchyNodeDescriptor[0];

  private final PsiElement myElement;
  private Object[] myCachedChildren;
  private final boolean myIsBase;

  protected HierarchyNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor, PsiElement element, boolean isBase) {
    super(project, parentDescriptor);
    myElement = element;
    myIsBase = isBase;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  public final boolean isBase() {
    return myIsBase;
  }

  /** The children the node was given before its tree asked for them, or null. */
  public Object[] getCachedChildren() {
    return myCachedChildren;
  }

  public void setCachedChildren(Object[] cachedChildren) {
    myCachedChildren = cachedChildren;
  }

  public boolean isValid() {
    return myElement != null && myElement.isValid();
  }
}
