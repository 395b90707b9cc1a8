package com.intellij.symfony;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the Symfony logo icon, loaded once when the class is first used.
 */
public final class SymfonyIcons {
  public static final @NotNull Icon SymfonyLogo =
    load("icons/symfony-logo.svg", -1271018375, 0);

  /**
   * Loads an icon from the given {@code path} through the {@link IconManager}.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, SymfonyIcons.class.getClassLoader(), cacheKey, flags);
  }
}
