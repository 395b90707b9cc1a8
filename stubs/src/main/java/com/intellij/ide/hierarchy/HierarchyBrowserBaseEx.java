// Stand-in for the platform's HierarchyBrowserBaseEx: a hierarchy view of an element with views by type. The host
// shows no window, so its trees are not made; the view chosen is built as a tree structure whose nodes the host prints.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public abstract class HierarchyBrowserBaseEx implements HierarchyBrowser {
  /** The scope of the whole project and its libraries. */
  public static final String SCOPE_ALL = "All";

  protected final Project myProject;
  private final PsiElement myElement;
  private HierarchyTreeStructure myStructure;

  protected HierarchyBrowserBaseEx(Project project, PsiElement element) {
    myProject = project;
    myElement = element;
  }

  /** Makes the trees of the views, by view type (when a window shows the browser). */
  protected abstract void createTrees(Map<? super String, ? super JTree> trees);

  protected abstract boolean isApplicableElement(PsiElement element);

  protected abstract HierarchyTreeStructure createHierarchyTreeStructure(String typeName, PsiElement psiElement);

  protected abstract PsiElement getElementFromDescriptor(HierarchyNodeDescriptor descriptor);

  protected abstract Comparator<NodeDescriptor<?>> getComparator();

  /**
   * dndAware is ignored; the platform's tree then takes drag and drop.
   */
  protected JTree createTree(boolean dndAware) {
    return new JTree(new DefaultMutableTreeNode());
  }

  /** The element the browser was opened on. */
  protected PsiElement getHierarchyBase() {
    return myElement;
  }

  /**
   * Always All here; the platform gives the scope picked in the browser.
   */
  protected String getCurrentScopeType() {
    return SCOPE_ALL;
  }

  /** Shows the view of the type for the browser's element: builds its tree structure. */
  public void changeView(String typeName) {
    myStructure = isApplicableElement(myElement) ? createHierarchyTreeStructure(typeName, myElement) : null;
  }

  /** The tree structure of the view shown, or null. */
  public HierarchyTreeStructure getHierarchyTreeStructure() {
    return myStructure;
  }

  /** The children of a node of the view shown, in the browser's order. */
  public NodeDescriptor<?>[] getChildren(NodeDescriptor<?> descriptor) {
    Object[] children = myStructure.getChildElements(descriptor);
    NodeDescriptor<?>[] nodes = new NodeDescriptor<?>[children.length];
    for (int i = 0; i < children.length; i++) {
      nodes[i] = (NodeDescriptor<?>)children[i];
      nodes[i].setIndex(i);
    }
    Arrays.sort(nodes, getComparator());
    return nodes;
  }
}
