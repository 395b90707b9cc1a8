// Stand-in for the platform's SimpleNode: a tree node that gives its children and fills its own presentation
// (update(PresentationData)); it is told when it is selected or double-clicked in a SimpleTree. Two nodes are equal
// when they are of one class and give equal non-empty equality objects.
package com.intellij.ui.treeStructure;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;
import java.util.Arrays;
import java.util.Objects;

public abstract class SimpleNode extends NodeDescriptor<Object> {
  public static final SimpleNode[] NO_CHILDREN = new SimpleNode[0];
  protected static final Object[] NONE = new Object[0];

  private PresentationData myPresentation = new PresentationData();

  protected SimpleNode(Project project, NodeDescriptor<?> parentDescriptor) {
    super(project, parentDescriptor);
  }

  protected SimpleNode(SimpleNode parent) {
    this(parent == null ? null : parent.getProject(), parent);
  }

  protected SimpleNode() {
    this(null, null);
  }

  public abstract SimpleNode[] getChildren();

  public SimpleNode getParent() {
    return (SimpleNode)getParentDescriptor();
  }

  @Override
  public Object getElement() {
    return this;
  }

  /** Fills a fresh presentation (update(PresentationData)); true when the shown text or icon changed. */
  @Override
  public final boolean update() {
    PresentationData presentation = new PresentationData();
    update(presentation);
    boolean changed = !Objects.equals(presentation.getPresentableText(), myPresentation.getPresentableText())
                      || presentation.getIcon(false) != myPresentation.getIcon(false)
                      || !Objects.equals(presentation.getLocationString(), myPresentation.getLocationString());
    myPresentation = presentation;
    myName = presentation.getPresentableText();
    setIcon(presentation.getIcon(false));
    return changed;
  }

  /** Fills the presentation the node is shown with (by default nothing: the node shows as its class name). */
  protected void update(PresentationData presentation) {
  }

  public PresentationData getPresentation() {
    return myPresentation;
  }

  @Override
  public String getName() {
    String name = super.getName();
    return name != null ? name : getClass().getSimpleName();
  }

  public boolean isAlwaysLeaf() {
    return false;
  }

  public boolean isAutoExpandNode() {
    return false;
  }

  /** Called when the node becomes the tree's selected node. */
  public void handleSelection(SimpleTree tree) {
  }

  /** Called when the node is double-clicked or Enter is pressed on it. */
  public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent) {
  }

  /** The objects the node's equality is decided by; empty: the node equals only itself. */
  public Object[] getEqualityObjects() {
    return NONE;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || o.getClass() != getClass()) return false;
    Object[] mine = getEqualityObjects();
    return mine.length > 0 && Arrays.equals(mine, ((SimpleNode)o).getEqualityObjects());
  }

  @Override
  public int hashCode() {
    Object[] mine = getEqualityObjects();
    return mine.length > 0 ? Arrays.hashCode(mine) : System.identityHashCode(this);
  }

  @Override
  public String toString() {
    return getName();
  }
}
