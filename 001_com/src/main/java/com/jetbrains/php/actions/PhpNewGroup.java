/*
 * Action group for the new-file menu whose getCategory always reports "PHP", placing its actions
 * under that category.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.actions.NewFileActionWithCategory;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import org.jetbrains.annotations.NotNull;

final class PhpNewGroup extends DefaultActionGroup implements NewFileActionWithCategory {
  @Override
  public @NotNull String getCategory() {
    return "PHP";
  }
}
