// Stand-in for the platform's IdAndToDoScannerBasedOnFilterLexer: makes the filter lexer that reports a file's words
// and to-do items to a consumer.
package com.intellij.psi.impl.cache.impl;

import com.intellij.lexer.Lexer;

public interface IdAndToDoScannerBasedOnFilterLexer {
  Lexer createLexer(OccurrenceConsumer consumer);
}
