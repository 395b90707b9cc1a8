// Stand-in for the platform's OffsetMap: the offsets completion keeps track of (identifier start and end, selection
// end ...), by key. The platform moves them with the document's edits; the stand-in keeps them as they were set.
package com.intellij.codeInsight.completion;

import java.util.HashMap;
import java.util.Map;

public final class OffsetMap {
  private final Map<OffsetKey, Integer> myOffsets = new HashMap<>();

  /** The offset under the key; -1 when none was set. */
  public int getOffset(OffsetKey key) {
    Integer offset = myOffsets.get(key);
    return offset == null ? -1 : offset;
  }

  public void addOffset(OffsetKey key, int offset) {
    if (offset < 0) throw new IllegalArgumentException("Offset must be non-negative: " + key + " = " + offset);
    myOffsets.put(key, offset);
  }

  public boolean containsOffset(OffsetKey key) {
    return myOffsets.containsKey(key);
  }
}
