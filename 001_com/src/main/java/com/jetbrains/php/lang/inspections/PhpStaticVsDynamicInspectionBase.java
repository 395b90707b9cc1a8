/*
 * Supplies the shared settings for static/dynamic call inspections: whether to report cases where
 * a magic method exists, and at what severity.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.lang.annotation.HighlightSeverity;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.optionsPanels.PhpSeverityChoosersKt;

import org.jetbrains.annotations.NotNull;

public abstract class PhpStaticVsDynamicInspectionBase extends PhpInspection {

  /**
   * The option pane binds its controls to these public fields by their exact names, so renaming a
   * field requires updating the strings in getOptionsPane.
   */
  public boolean SHOW_FOR_MAGIC = true;
  public String MAGIC_HIGHLIGHT_LEVEL_NAME = HighlightSeverity.WEAK_WARNING.myName;

  public boolean isShowForMagic() {
    return SHOW_FOR_MAGIC;
  }

  /**
   * This converts the stored severity name into a highlight type each time it is called, so a
   * change made in the options takes effect at once.
   */
  ProblemHighlightType getMagicHighlightType() {
    return PhpSeverityChoosersKt.getProblemHighlightType(MAGIC_HIGHLIGHT_LEVEL_NAME);
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("SHOW_FOR_MAGIC", PhpBundle.message("inspection.severity.with.magic"),
                       PhpSeverityChoosersKt.phpSeverityDropDown("MAGIC_HIGHLIGHT_LEVEL_NAME", "")));
  }
}
