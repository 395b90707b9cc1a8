// Stand-in for the platform's BaseFilterLexerUtil: runs a file's filter lexer over its content and gives the to-do
// counts it reported.
package com.intellij.psi.impl.cache.impl;

import com.intellij.lexer.Lexer;
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry;
import com.intellij.util.indexing.FileContent;

import java.util.Map;
import java.util.function.Function;

public final class BaseFilterLexerUtil {
  private BaseFilterLexerUtil() {
  }

  public static Map<TodoIndexEntry, Integer> calcTodoEntries(FileContent content, Function<OccurrenceConsumer, Lexer> filterLexerFactory) {
    OccurrenceConsumer consumer = new OccurrenceConsumer();
    Lexer lexer = filterLexerFactory.apply(consumer);
    for (lexer.start(content.getContentAsText()); lexer.getTokenType() != null; lexer.advance()) {
    }
    return consumer.getTodoCounts();
  }
}
