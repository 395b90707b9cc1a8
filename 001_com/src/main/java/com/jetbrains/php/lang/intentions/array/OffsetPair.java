package com.jetbrains.php.lang.intentions.array;

import org.jetbrains.annotations.NotNull;

/**
 * One array syntax conversion to make, keyed by the offset its construct starts at: conversions are made in the order of
 * that offset (see PhpConvertArraySyntaxBase.makeReplaces).
 */
public record OffsetPair(int startOffset, OffsetTriple myOffsetTriple) implements Comparable<OffsetPair> {
  @Override
  public int compareTo(@NotNull OffsetPair other) {
    // Two pairs with the same start compare as equal, even when their triples differ.
    return Integer.compare(startOffset, other.startOffset);
  }
}
