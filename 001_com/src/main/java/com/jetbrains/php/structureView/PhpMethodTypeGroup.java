/*
 * Groups structure-view members under one superclass and shows that class's name as the group
 * label. The icon depends on whether the members implement, override or inherit from the
 * superclass. The group starts empty. getChildren returns the live list itself, so callers add
 * members to the group through it.
 */
package com.jetbrains.php.structureView;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.smartTree.Group;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodTypeGroup implements Group, ItemPresentation {

  public enum OwnershipType {
    IMPLEMENTS,
    OVERRIDES,
    INHERITS,
  }

  private final OwnershipType myOwnershipType;
  /**
   * A smart pointer is used so the group can find its superclass again after PSI changes, rather
   * than holding the element directly.
   */
  private final SmartPsiElementPointer<PhpClass> mySuperClassPointer;
  private final Collection<TreeElement> myChildren;

  public PhpMethodTypeGroup(@NotNull PhpClass superClass, @NotNull OwnershipType ownershipType) {
    myChildren = new ArrayList<>();
    mySuperClassPointer = SmartPointerManager.getInstance(superClass.getProject()).createSmartPsiElementPointer(superClass);
    myOwnershipType = ownershipType;
  }

  @Override
  public @NotNull ItemPresentation getPresentation() {
    return this;
  }

  @Override
  public @NotNull Collection<TreeElement> getChildren() {
    // The returned collection is the group's own mutable list, not a copy.
    return myChildren;
  }

  @Override
  public @Nullable String getPresentableText() {
    PhpClass clazz = mySuperClassPointer.getElement();
    // The superclass must still resolve when the label is drawn, otherwise the assertion fails.
    assert clazz != null;
    return clazz.getName();
  }

  @Override
  public @Nullable Icon getIcon(boolean open) {
    // Each ownership type maps to its own icon, for example OVERRIDES maps to the
    // overriding-method icon.
    return switch (myOwnershipType) {
      case INHERITS -> AllIcons.General.InheritedMethod;
      case OVERRIDES -> AllIcons.General.OverridingMethod;
      case IMPLEMENTS -> AllIcons.General.ImplementingMethod;
    };
  }
}
