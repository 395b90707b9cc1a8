package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.util.Consumer;

import java.util.HashSet;
import java.util.Set;

/**
 * The chooser the propagating safe-delete fixes show: a tree rooted at the element being deleted, whose children are the
 * elements that may go with it; those checked on OK are handed to the callback.
 */
public abstract class PhpSafeDeleteCallerChooserBase<M extends PsiElement> extends CallerChooserBase<M> {
  protected PhpSafeDeleteCallerChooserBase(M element, Project project, String title, Consumer<? super Set<M>> callback) {
    super(element, project, title, null, null, callback);
  }

  /** The tree node of an element. */
  protected abstract MemberNodeBase<M> createNode(M element, HashSet<M> called, Runnable cancelCallback);

  /**
   * Final, so subclasses supply every node the base class asks for through createNode and cannot
   * bypass it.
   */
  @Override
  protected final MemberNodeBase<M> createTreeNodeFor(M element, HashSet<M> called, Runnable cancelCallback) {
    return createNode(element, called, cancelCallback);
  }
}
