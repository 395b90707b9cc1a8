package com.jetbrains.php.lang.findUsages;

import com.intellij.find.FindUsagesSettings;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Find Usages options of a PHP method: besides the common ones, whether the methods overriding it are listed as
 * usages. That choice starts from the one last made in the method dialog.
 */
public class PhpFindUsagesOptions extends FindUsagesOptions {
  /**
   * Read from the application's Find Usages settings when the options object is made, so a later
   * change there does not reach options already made.
   */
  public boolean isIncludeChildMethods = FindUsagesSettings.getInstance().isSearchOverloadedMethods();

  public PhpFindUsagesOptions(@NotNull Project project) {
    super(project);
  }
}
