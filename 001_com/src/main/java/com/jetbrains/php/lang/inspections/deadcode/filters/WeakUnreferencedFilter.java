package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import org.jetbrains.annotations.NotNull;

/**
 * Reports every unused declaration, those used only by other unused code too (the inspection's "show unused by
 * entries" option).
 */
public class WeakUnreferencedFilter extends PhpUnreferencedFilter {
  public WeakUnreferencedFilter(@NotNull PhpUnusedDeclarationInspection tool, @NotNull GlobalInspectionContextImpl context) {
    // This filter adds no rule of its own, so everything the base filter reports is reported.
    super(tool, context);
  }
}
