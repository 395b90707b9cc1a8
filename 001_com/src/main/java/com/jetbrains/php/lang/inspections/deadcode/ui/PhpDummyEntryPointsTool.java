package com.jetbrains.php.lang.inspections.deadcode.ui;

import com.intellij.codeInspection.GlobalInspectionTool;
import org.jetbrains.annotations.NotNull;

/**
 * The tool behind the dead-code results' "entry points" node: it finds no problems itself; its presentation
 * ({@link PhpEntryPointsPresentation}) lists the entry points of the run.
 */
public final class PhpDummyEntryPointsTool extends GlobalInspectionTool {
  @Override
  public @NotNull String getShortName() {
    return "";
  }

  @Override
  public @NotNull String getDisplayName() {
    // The title of the results node comes from PhpDummyEntryPointsEP; this tool reports nothing of
    // its own.
    return PhpDummyEntryPointsEP.getUnusedSymbolEntryPoints();
  }
}
