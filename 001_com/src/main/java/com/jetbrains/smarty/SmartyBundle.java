/*
 * Looks up the Smarty support's messages by key from the messages.SmartyBundle resources.
 */
package com.jetbrains.smarty;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * The messages of the Smarty support (parser errors and the like).
 */
public final class SmartyBundle {
  @NonNls
  public static final String BUNDLE = "messages.SmartyBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(SmartyBundle.class, BUNDLE);

  private SmartyBundle() {
  }

  /**
   * The key must exist in that bundle, and params fill the message's placeholders.
   */
  public static @NotNull @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
