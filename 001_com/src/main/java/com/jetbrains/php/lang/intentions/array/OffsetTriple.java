package com.jetbrains.php.lang.intentions.array;

/**
 * Offsets of a single array syntax conversion: start of the opening part, end of the opening part and start of the
 * closing part.
 */
public record OffsetTriple(int leftStartOffset, int rightStartOffset, int endOffset) {
  /**
   * Text-length change from one conversion: the replaced opening span and the one-character closing token, minus both
   * inserted strings. For "array(" to "[": (6 - 0) + 1 - 1 - 1 = 5 for start 0, right 6, whatever the end.
   */
  int getCalculatedOffset(PhpConvertArraySyntaxBase task) {
    // The result is positive when the conversion shortens the text and negative when it lengthens
    // it. For "[" to "array(" with start 0 and right 1: (1 - 0) + 1 - 6 - 1 = -5.
    return (rightStartOffset - leftStartOffset) + 1 - task.openStringToInsert().length() - task.closeStringToInsert().length();
  }
}
