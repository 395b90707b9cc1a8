package com.intellij.ide.remote;

import java.io.IOException;

/** A JSON document that {@link JsonDispatch} cannot read. */
final class ParseException2 extends IOException {
  /**
   * Extends IOException, so a method that declares IOException need not declare this too.
   */
  ParseException2(String message) {
    super(message);
  }
}
