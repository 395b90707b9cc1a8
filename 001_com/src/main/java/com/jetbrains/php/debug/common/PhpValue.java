/*
 * Base for values of the suspended script that decides how a value's text is shown.
 * createPresentation checks the TypeInfo flags and either builds a presentation that renders
 * strings, numbers and keywords in their own styles or falls back to defaultPresentation, which
 * subclasses may override.
 */
package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.jetbrains.php.debug.TypeInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value of the suspended script. Strings, numbers and keywords (booleans, null) are rendered in
 * their own styles, anything else by the default presentation.
 */
public abstract class PhpValue extends XValue {
  public abstract String getName();

  @NotNull
  protected XValuePresentation createPresentation(@NotNull String value, @Nullable String type, @NotNull TypeInfo typeInfo) {
    // Only the four listed kinds get styled rendering; every other kind takes the overridable
    // default.
    if (!typeInfo.isString() && !typeInfo.isNumber() && !typeInfo.isBoolean() && !typeInfo.isNull()) {
      return defaultPresentation(value, type);
    }
    return new XValuePresentation() {
      @Override
      public @Nullable String getType() {
        return type;
      }

      @Override
      public void renderValue(@NotNull XValueTextRenderer renderer) {
        if (typeInfo.isString()) {
          renderer.renderStringValue(value);
        }
        else if (typeInfo.isNumber()) {
          renderer.renderNumericValue(value);
        }
        else {
          renderer.renderKeywordValue(value);
        }
      }
    };
  }

  @NotNull
  protected XValuePresentation defaultPresentation(@NotNull String value, @Nullable String type) {
    return new XRegularValuePresentation(value, type);
  }
}
