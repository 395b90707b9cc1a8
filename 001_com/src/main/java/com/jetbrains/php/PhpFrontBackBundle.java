package com.jetbrains.php;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * The messages PHP's language core shares between the IDE and its front end: parser errors and the descriptions of
 * language features a language level lacks.
 */
public final class PhpFrontBackBundle {
  @NonNls
  public static final String BUNDLE = "messages.PhpFrontBackBundle";
  /**
   * Messages are looked up in the bundle named by BUNDLE, through this class's class loader.
   */
  private static final DynamicBundle INSTANCE = new DynamicBundle(PhpFrontBackBundle.class, BUNDLE);

  private PhpFrontBackBundle() {
  }

  public static @NotNull @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  public static @NotNull Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
                                                              Object @NotNull ... params) {
    // The text is resolved when the supplier is called, not now, so text fetched after a language
    // change follows it.
    return INSTANCE.getLazyMessage(key, params);
  }
}
