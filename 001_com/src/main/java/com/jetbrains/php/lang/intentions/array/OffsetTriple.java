package com.jetbrains.php.lang.intentions.array;

/**
 * Offsets of a single array syntax conversion: start of the opening part, end of the opening part and start of the
 * closing part.
 */
public record OffsetTriple(int leftStartOffset, int rightStartOffset, int endOffset) {
  /**
   * Text-length change from one conversion: the replaced opening span plus the span up to the
   * closing token, minus both inserted strings. For "array(" to "[": (6 - 0) + (10 - 6) - 1 - 1
   * = 8 for start 0, right 6, end 10.
   */
  int getCalculatedOffset(PhpConvertArraySyntaxBase task) {
    return (rightStartOffset - leftStartOffset) + (endOffset - rightStartOffset) - task.openStringToInsert().length() -
           task.closeStringToInsert().length();
  }
}
