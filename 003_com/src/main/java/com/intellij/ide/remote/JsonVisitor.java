package com.intellij.ide.remote;

/**
 * What {@link JsonDispatch} tells while it reads a JSON document: a scalar field read ({@link #invokeOnMatch}), an
 * object field entered or left ({@link #incrementIfEqual}, {@link #decrementIfEqual}) an object opened
 * ({@link #isAtMost}) and closed ({@link #clearSlots}). Each answers whether the reading goes on.
 */
interface JsonVisitor {
  /**
   * Answering false ends the reading; NamedRef does so once it holds its value.
   */
  boolean invokeOnMatch(long key, String methodName, String nestedExpr);

  boolean incrementIfEqual(String expected, long key);

  boolean decrementIfEqual(long key, String expected);

  /**
   * limit and context are left to the implementation; NamedRef ignores them and only counts depth.
   */
  boolean isAtMost(long limit, String context);

  boolean clearSlots(String context, long tag);
}
