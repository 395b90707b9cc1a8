// Stand-in for the platform's spell-checking Splitter: cuts a range of a text into the words that are checked.
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;

import java.util.function.Consumer;

public interface Splitter {
  /** Hands each word of the range of the text to the consumer, as its range in the text. */
  void split(String text, TextRange range, Consumer<TextRange> consumer);
}
