package com.intellij.ide.remote;

/** Names a JSON field that a visitor of {@link JsonDispatch} picks out. */
final class ObjectHandle {
  private final String name;

  ObjectHandle(String name) {
    this.name = name;
  }

  /**
   * Exact, case-sensitive match; a null fieldName gives false.
   */
  boolean matches(String fieldName) {
    return name.equals(fieldName);
  }
}
