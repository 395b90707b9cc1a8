// Stand-in for the platform's XFullValueEvaluator: computes a value's whole text when the short one was trimmed.
package com.intellij.xdebugger.frame;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XFullValueEvaluator {
  private final String myLinkText;

  protected XFullValueEvaluator() {
    // The link text is a fixed "View" here, but the platform takes it from its localized message
    // bundle.
    this("View");
  }

  protected XFullValueEvaluator(@NotNull String linkText) {
    myLinkText = linkText;
  }

  @NotNull
  public String getLinkText() {
    return myLinkText;
  }

  public boolean isShowValuePopup() {
    return true;
  }

  public abstract void startEvaluation(@NotNull XFullValueEvaluationCallback callback);

  public interface XFullValueEvaluationCallback {
    default void evaluated(@NotNull String fullValue) {
      evaluated(fullValue, null);
    }

    void evaluated(@NotNull String fullValue, @Nullable Font font);

    void errorOccurred(@NotNull String errorMessage);

    default boolean isObsolete() {
      return false;
    }
  }
}
