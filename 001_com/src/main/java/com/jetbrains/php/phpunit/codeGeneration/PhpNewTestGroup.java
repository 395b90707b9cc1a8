/*
 * Groups the new-test actions under a lazily loaded test-file icon, files them in the "PHP"
 * category of new-file actions, and hides the group in the Go to Action popup.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.ide.actions.NewFileActionWithCategory;
import com.intellij.ide.actions.NonTrivialActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpIcons;

import org.jetbrains.annotations.NotNull;

public final class PhpNewTestGroup extends NonTrivialActionGroup implements NewFileActionWithCategory {
  public PhpNewTestGroup() {
    getTemplatePresentation().setIcon(IconLoader.createLazy(() -> PhpIcons.PHP_TEST_FILE));
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // StringUtil.equals also copes with a null place; every other place gets the group's normal
    // update.
    if (StringUtil.equals(e.getPlace(), "GoToAction")) {
      e.getPresentation().setVisible(false);
    }
    else {
      super.update(e);
    }
  }

  @Override
  public @NotNull String getCategory() {
    return "PHP";
  }
}
