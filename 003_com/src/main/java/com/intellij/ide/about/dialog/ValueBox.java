package com.intellij.ide.about.dialog;

/** A value a {@link BannerModel} holds (which may be null). */
final class ValueBox<T> {
  private final T value;

  ValueBox(T value) {
    this.value = value;
  }

  /**
   * Null is a valid held value, so a null from here does not mean the box is missing.
   */
  T get() {
    return value;
  }
}
