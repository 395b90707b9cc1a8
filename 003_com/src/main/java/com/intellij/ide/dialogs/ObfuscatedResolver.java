package com.intellij.ide.dialogs;

/** The callbacks of a confirmation dialog that hand the user's answers to its {@link Presenter}. */
final class ObfuscatedResolver implements Callbacks {
  final Presenter presenter;

  /**
   * Only the presenter is kept; the key is not stored.
   */
  ObfuscatedResolver(long key, Presenter presenter) {
    this.presenter = presenter;
  }
}
