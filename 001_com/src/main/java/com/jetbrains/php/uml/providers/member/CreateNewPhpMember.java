package com.jetbrains.php.uml.providers.member;

import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

/**
 * A PHP class node's action that adds a member: prepare asks for it and gives the insertion to run, execute runs it.
 */
public abstract class CreateNewPhpMember extends DiagramCreateNewNodeElementAction<PsiElement, Runnable> {
  /**
   * The name and icon are what the diagram shows for this action.
   */
  protected CreateNewPhpMember(String name, Icon icon) {
    super(name, icon);
  }
}
