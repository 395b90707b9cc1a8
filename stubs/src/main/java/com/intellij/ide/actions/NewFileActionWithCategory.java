// Stand-in for the platform's NewFileActionWithCategory: a "New" file action or group filed under a category of the New menu.
package com.intellij.ide.actions;

public interface NewFileActionWithCategory {
  String getCategory();
}
