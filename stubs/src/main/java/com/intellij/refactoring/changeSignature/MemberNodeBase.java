// Stand-in for the platform's MemberNodeBase: a node of the caller tree of a method: its children are the methods that
// call it (computed when asked), each node checked or not for propagating the change.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ColoredTreeCellRenderer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MemberNodeBase<M extends PsiElement> extends CheckedTreeNode {
  protected final M myMethod;
  protected final Set<M> myCalled;
  protected final Project myProject;
  protected final Runnable myCancelCallback;
  private boolean myChildrenBuilt;

  protected MemberNodeBase(M method, Set<M> called, Project project, Runnable cancelCallback) {
    super(method);
    myMethod = method;
    myCalled = called;
    myProject = project;
    myCancelCallback = cancelCallback;
    setChecked(false);
  }

  public M getMember() {
    return myMethod;
  }

  /** Whether the node may be checked: the method being changed itself may not. */
  public boolean isEnabled() {
    return getParent() != null;
  }

  protected abstract MemberNodeBase<M> createNode(M caller, HashSet<M> called);

  /** Which callers become children; all by default. */
  protected Condition<M> getFilter() {
    return caller -> true;
  }

  protected abstract List<M> computeCallers();

  protected abstract void customizeRendererText(ColoredTreeCellRenderer renderer);

  /** Adds the callers as children, once. */
  public void buildChildren() {
    if (myChildrenBuilt) return;
    myChildrenBuilt = true;
    HashSet<M> called = new HashSet<>(myCalled);
    called.add(myMethod);
    Condition<M> filter = getFilter();
    for (M caller : computeCallers()) {
      if (filter.value(caller)) add(createNode(caller, called));
    }
  }
}
