package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.codeInspection.GlobalInspectionTool;
import com.jetbrains.php.lang.inspections.reference.PhpMembersToReportOptionsPanel;
import org.jetbrains.annotations.Nullable;

/**
 * Base for PHP global inspections; subclasses override to opt into global-variable analysis.
 */
abstract public class PhpGlobalInspectionTool extends GlobalInspectionTool {

  public boolean canAnalyseGlobalVariables() {
    return false;
  }

  /**
   * The options of which declarations to report, for the tools that have them.
   */
  @Nullable
  public PhpMembersToReportOptionsPanel getMembersToReportPanel() {
    return null;
  }
}
