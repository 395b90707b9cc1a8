package com.intellij.ide.remote;

/** One claim of a token, by name, with the type of its value; {@link CachedValue} reads its claims through them. */
final class Accessor<T> {
  final String name;
  final Class<T> type;

  Accessor(String name, Class<T> type) {
    this.name = name;
    this.type = type;
  }
}
