// Stand-in for the platform's OccurrenceConsumer: takes what a filter lexer finds in a file, the words with where they
// stand (code, comments, strings) and the to-do items of each pattern.
package com.intellij.psi.impl.cache.impl;

import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class OccurrenceConsumer {
  private final Map<String, Integer> myWords = new HashMap<>();
  private final Map<TodoIndexEntry, Integer> myTodoCounts = new LinkedHashMap<>();

  public void addOccurrence(CharSequence text, int start, int end, int occurrenceMask) {
    myWords.merge(text.subSequence(start, end).toString(), occurrenceMask, (a, b) -> a | b);
  }

  public void incTodoOccurrence(TodoIndexEntry pattern) {
    myTodoCounts.merge(pattern, 1, Integer::sum);
  }

  public Map<TodoIndexEntry, Integer> getTodoCounts() {
    return myTodoCounts;
  }
}
