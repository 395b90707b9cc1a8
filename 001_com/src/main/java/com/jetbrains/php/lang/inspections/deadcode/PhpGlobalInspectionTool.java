package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.codeInspection.GlobalInspectionTool;

/**
 * Base for PHP global inspections; subclasses override to opt into global-variable analysis.
 */
abstract public class PhpGlobalInspectionTool extends GlobalInspectionTool {

  public boolean canAnalyseGlobalVariables() {
    return false;
  }
}
