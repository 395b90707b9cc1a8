package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.ApplicationManager;

/**
 * The application's choice, made in the usage view, whether usages of a class through {@code $this}, {@code self} and
 * {@code static} are shown (they are hidden until it is turned on).
 */
public final class PhpThisOrSelfImportFilteringUsageSetting {
  /**
   * False by default, so these usages stay hidden until the usage view turns them on.
   */
  public boolean SHOW_THIS_OR_SELF_REFERENCES = false;

  public static PhpThisOrSelfImportFilteringUsageSetting getInstance() {
    return ApplicationManager.getApplication().getService(PhpThisOrSelfImportFilteringUsageSetting.class);
  }
}
