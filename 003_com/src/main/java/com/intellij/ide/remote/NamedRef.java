/*
 * Keeps the value of one named field of the outermost JSON object, counting opened and closed
 * objects in depth; a matching scalar at depth 1 is kept and ends the reading.
 */
package com.intellij.ide.remote;

/** The visitor that {@link JsonDispatch#readStringField} reads with: it keeps the value of the top-level field it names. */
final class NamedRef implements JsonVisitor {
  private final String fieldName;
  private int depth;
  private String value;

  NamedRef(long key, String fieldName, ObjectHandle handle) {
    this.fieldName = fieldName;
  }

  @Override
  public boolean invokeOnMatch(long key, String methodName, String nestedExpr) {
    if (depth == 1 && fieldName.equals(methodName)) {
      value = nestedExpr;
      return false;
    }
    return true;
  }

  @Override
  public boolean incrementIfEqual(String expected, long key) {
    return false;
  }

  @Override
  public boolean decrementIfEqual(long key, String expected) {
    return false;
  }

  @Override
  public boolean isAtMost(long limit, String context) {
    // Outer object: depth 1, reading goes on; a nested one makes 2 and answers false.
    depth++;
    return depth <= 1;
  }

  @Override
  public boolean clearSlots(String context, long tag) {
    depth--;
    return true;
  }
}
