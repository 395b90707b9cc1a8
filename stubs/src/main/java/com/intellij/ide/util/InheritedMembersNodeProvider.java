// Stand-in for the platform's InheritedMembersNodeProvider: the structure view's "show inherited" switch; a language
// gives the inherited members of a node.
package com.intellij.ide.util;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;

public abstract class InheritedMembersNodeProvider<T extends TreeElement> implements FileStructureNodeProvider<T> {
  public static final String ID = "SHOW_INHERITED";

  @Override
  public String getCheckBoxText() {
    return "Show inherited";
  }

  @Override
  public Shortcut[] getShortcut() {
    // Fixed; the platform takes the file-structure popup's keymap shortcut.
    return new Shortcut[]{KeyboardShortcut.fromString("control F12")};
  }

  @Override
  public ActionPresentation getPresentation() {
    return new ActionPresentationData(getCheckBoxText(), null, null);
  }

  @Override
  public String getName() {
    return ID;
  }
}
