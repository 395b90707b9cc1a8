/*
 * Builds the project-view node for a PHP file. When the view settings ask for members, the file's
 * children become one PhpElementNode per class found in it. Otherwise the default file children
 * are used. Navigation and the deprecation mark both depend on the file holding exactly one class.
 * getClasses searches the file again on every call rather than caching the result.
 */
package com.jetbrains.php.projectView;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class PhpFileNode extends PsiFileNode {
  public PhpFileNode(Project project, @NotNull PsiFile value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<AbstractTreeNode<?>> getChildrenImpl() {
    if (getSettings().isShowMembers()) {
      // Each class becomes the root of its own member subtree.
      return ContainerUtil.map(getClasses(), aClass -> new PhpElementNode(myProject, aClass, getSettings()));
    }
    return super.getChildrenImpl();
  }

  private @NotNull Collection<PhpClass> getClasses() {
    PhpFile value = (PhpFile)getValue();
    // A null value yields an empty list, so there are no member children and no single class.
    return value != null ? PhpPsiUtil.findAllClasses(value) : Collections.emptyList();
  }

  @Override
  public boolean expandOnDoubleClick() {
    return false;
  }

  @Override
  public void navigate(boolean requestFocus, boolean preserveState) {
    if (requestFocus) {
      // if file contains only one class
      PhpClass onlyClass = ContainerUtil.getOnlyItem(getClasses());
      // A class with a doc comment does not trigger the jump, so the file opens normally.
      if (onlyClass != null && onlyClass.getDocComment() == null) {
        NavigationUtil.openFileWithPsiElement(onlyClass, true, true);
        return;
      }
    }
    super.navigate(requestFocus, preserveState);
  }

  @Override
  protected boolean isDeprecated() {
    PhpClass onlyClass = ContainerUtil.getOnlyItem(getClasses());
    // The file is marked deprecated only if its single class reports a deprecated-since version. A
    // file with several classes is never marked this way.
    return onlyClass != null && PhpNamedElementImpl.getDeprecatedSinceVersion(onlyClass) != null;
  }
}
