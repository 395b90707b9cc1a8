/*
 * Builds the call hierarchy view for PHP functions on top of the platform's call-hierarchy
 * browser. Two trees are registered, one per view type, and each gets the call-hierarchy popup
 * menu plus the call hierarchy shortcut bound to a re-root action. When a view needs content, its
 * type name picks a caller or callee tree structure rooted at the chosen function, with the
 * current scope type passed along. Only Function elements are accepted as roots, and node order
 * comes from the shared hierarchy comparator.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Comparator;
import java.util.Map;

import javax.swing.JTree;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCallHierarchyBrowser extends CallHierarchyBrowserBase {

  private static final Logger LOG = Logger.getInstance(PhpCallHierarchyBrowser.class);

  public PhpCallHierarchyBrowser(Project project, PsiElement method) {
    super(project, method);
  }

  @Override
  protected void createTrees(@NotNull Map<? super @Nls String, ? super JTree> trees) {
    // A single action instance serves both trees; the shortcut registered on each tree triggers it
    // within that tree.
    CallHierarchyBrowserBase.BaseOnThisMethodAction action = new CallHierarchyBrowserBase.BaseOnThisMethodAction();

    JTree tree = createTree(false);
    PopupHandler.installPopupMenu(tree, IdeActions.GROUP_CALL_HIERARCHY_POPUP, ActionPlaces.CALL_HIERARCHY_VIEW_POPUP);
    action.registerCustomShortcutSet(ActionManager.getInstance().getAction(IdeActions.ACTION_CALL_HIERARCHY).getShortcutSet(), tree);
    // The map key is the view type name that createHierarchyTreeStructure later compares against
    // to choose the tree structure.
    trees.put(getCalleeType(), tree);

    tree = createTree(false);
    PopupHandler.installPopupMenu(tree, IdeActions.GROUP_CALL_HIERARCHY_POPUP, ActionPlaces.CALL_HIERARCHY_VIEW_POPUP);
    action.registerCustomShortcutSet(ActionManager.getInstance().getAction(IdeActions.ACTION_CALL_HIERARCHY).getShortcutSet(), tree);
    trees.put(getCallerType(), tree);
  }

  @Override
  protected boolean isApplicableElement(final @NotNull PsiElement element) {
    return element instanceof Function;
  }

  @Override
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
    if (getCallerType().equals(typeName)) {
      // The cast relies on isApplicableElement admitting only Function elements as hierarchy
      // roots.
      return new PhpCallerMethodsTreeStructure(myProject, (Function) psiElement, getCurrentScopeType());
    }
    else if (getCalleeType().equals(typeName)) {
      return new PhpCalleeMethodsTreeStructure(myProject, (Function) psiElement, getCurrentScopeType());
    }
    // Any type name other than the caller or callee type is logged as an error and produces no
    // structure.
    LOG.error("unexpected type: " + typeName);
    return null;
  }

  @Override
  protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    // Descriptors of any other class give no element.
    if (descriptor instanceof PhpCallHierarchyNodeDescriptor) {
      return ((PhpCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    }

    return null;
  }

  @Override
  protected Comparator<NodeDescriptor<?>> getComparator() {
    return PhpHierarchyUtils.getComparator(myProject);
  }
}
