// Stand-in for the platform's Disposable: an object that releases what it holds when its owner goes away.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  /** A disposable that has nothing to release. */
  interface Default extends Disposable {
    @Override
    default void dispose() {
    }
  }
}
