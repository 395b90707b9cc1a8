// Stand-in for the platform's CallerChooserBase: a dialog with the caller tree of a method; the callers checked on OK are
// the ones a new parameter is propagated to, handed to the callback.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class CallerChooserBase<M extends PsiElement> extends DialogWrapper {
  protected final M myMethod;
  protected final Project myProject;
  private final Consumer<? super Set<M>> myCallback;
  private MemberNodeBase<M> myRoot;
  private Tree myTree;

  protected CallerChooserBase(M method, Project project, String title, Tree previousTree, String fileName, Consumer<? super Set<M>> callback) {
    super(project, true);
    myMethod = method;
    myProject = project;
    myCallback = callback;
    setTitle(title);
    init();
  }

  protected abstract MemberNodeBase<M> createTreeNodeFor(M method, HashSet<M> called, Runnable cancelCallback);

  /** The methods the method overrides at the top of its hierarchy. */
  protected abstract M[] findDeepestSuperMethods(M method);

  @Override
  protected JComponent createCenterPanel() {
    // previousTree and fileName are ignored, so the tree is always built anew, where the platform
    // reuses a given tree.
    myRoot = createTreeNodeFor(myMethod, new HashSet<>(), this::doCancelAction);
    myRoot.buildChildren();
    myTree = new Tree(myRoot);
    return new JScrollPane(myTree);
  }

  /** The caller tree the dialog shows. */
  public Tree getTree() {
    return myTree;
  }

  @Override
  protected void doOKAction() {
    Set<M> checked = new LinkedHashSet<>();
    collectChecked(myRoot, checked);
    myCallback.consume(checked);
    super.doOKAction();
  }

  @SuppressWarnings("unchecked")
  private void collectChecked(MemberNodeBase<M> node, Set<M> checked) {
    Enumeration<?> children = node.children();
    while (children.hasMoreElements()) {
      MemberNodeBase<M> child = (MemberNodeBase<M>)children.nextElement();
      if (child.isChecked()) checked.add(child.getMember());
      collectChecked(child, checked);
    }
  }
}
