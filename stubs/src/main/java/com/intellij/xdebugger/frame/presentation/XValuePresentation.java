// Stand-in for the platform's XValuePresentation: how a value's text and type are rendered.
package com.intellij.xdebugger.frame.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XValuePresentation {
  protected static final String DEFAULT_SEPARATOR = " = ";

  @NotNull
  public String getSeparator() {
    return DEFAULT_SEPARATOR;
  }

  @Nullable
  public String getType() {
    return null;
  }

  public abstract void renderValue(@NotNull XValueTextRenderer renderer);

  public interface XValueTextRenderer {
    void renderValue(@NotNull String value);

    /**
     * These defaults only pass the text to renderValue, so no kind gets its own styling, unlike
     * the platform's renderers.
     */
    default void renderStringValue(@NotNull String value) {
      renderValue(value);
    }

    default void renderNumericValue(@NotNull String value) {
      renderValue(value);
    }

    default void renderKeywordValue(@NotNull String value) {
      renderValue(value);
    }

    default void renderComment(@NotNull String comment) {
      renderValue(comment);
    }

    default void renderError(@NotNull String error) {
      renderValue(error);
    }
  }
}
