// Stand-in for the platform's ActionPresentation: the text, description and icon of a structure-view toggle.
package com.intellij.ide.util.treeView.smartTree;

import javax.swing.Icon;

public interface ActionPresentation {
  String getText();

  String getDescription();

  Icon getIcon();
}
