/*
 * Inspection for Laravel Pint results that hands the actual run to the shared annotator proxy
 * singleton and names the tool for the base class.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import org.jetbrains.annotations.NotNull;

public final class LaravelPintValidationInspection extends QualityToolValidationInspection<LaravelPintValidationInspection> {

  @Override
  protected @NotNull LaravelPintAnnotatorProxy getAnnotator() {
    return LaravelPintAnnotatorProxy.INSTANCE;
  }

  @Override
  public String getToolName() {
    return "Laravel Pint";
  }
}
