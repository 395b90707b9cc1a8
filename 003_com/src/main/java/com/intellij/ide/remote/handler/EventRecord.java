package com.intellij.ide.remote.handler;

import java.util.ArrayList;
import java.util.List;

/** The fields of one logged event, added one by one. */
public final class EventRecord {
  /**
   * Not synchronized; the fields keep the order they were added in.
   */
  final List<Object> fields = new ArrayList<>();
}
