/*
 * Wraps a named PHP element as a member chooser entry that shows the element's name and icon. Its
 * parent node is a fresh node for the enclosing PHP class, so the chooser groups entries under
 * their class.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.codeInsight.generation.PsiElementMemberChooserObject;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A member chooser entry for a named PHP element (a field, method or parameter), shown by its name under its class.
 */
public class PhpNamedElementNode extends PsiElementMemberChooserObject implements ClassMember {
  public PhpNamedElementNode(@NotNull PhpNamedElement element) {
    super(element, element.getName(), element.getIcon(0));
  }

  @Override
  public @NotNull PhpNamedElement getPsiElement() {
    // The cast matches the constructor, which accepts only a PhpNamedElement.
    return (PhpNamedElement)super.getPsiElement();
  }

  @Override
  public @Nullable MemberChooserObject getParentNodeDelegate() {
    // An element outside any class finds no PhpClass ancestor, so the node gets no parent and is
    // not grouped.
    PhpClass phpClass = PsiTreeUtil.getParentOfType(getPsiElement(), PhpClass.class);
    return phpClass == null ? null : new PhpNamedElementNode(phpClass);
  }
}
