// Stand-in for the platform's BaseFilterLexer: a lexer over another whose subclass, at each token, reports the token's
// words and the to-do items in it (the to-do patterns TODO and FIXME, a whole word in any case) to the consumer.
package com.intellij.psi.impl.cache.impl;

import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.Lexer;
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseFilterLexer extends DelegateLexer {
  /**
   * The patterns are fixed here; the platform takes them from the to-do settings.
   */
  private static final List<TodoIndexEntry> TODO_PATTERNS = List.of(new TodoIndexEntry("\\btodo\\b.*", false),
                                                                   new TodoIndexEntry("\\bfixme\\b.*", false));
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_$]+");

  private final OccurrenceConsumer myOccurrenceConsumer;

  protected BaseFilterLexer(Lexer originalLexer, OccurrenceConsumer occurrenceConsumer) {
    super(originalLexer);
    myOccurrenceConsumer = occurrenceConsumer;
  }

  /** Reports each word of the current token as standing in the given context. */
  public void scanWordsInToken(int occurrenceMask, boolean mayHaveFileRefs, boolean mayHaveEscapes) {
    CharSequence text = getBufferSequence();
    Matcher matcher = WORD.matcher(text).region(getTokenStart(), getTokenEnd());
    while (matcher.find()) myOccurrenceConsumer.addOccurrence(text, matcher.start(), matcher.end(), occurrenceMask);
  }

  /** Counts the to-do items of each pattern in the current token. */
  public void advanceTodoItemCountsInToken() {
    CharSequence token = getBufferSequence().subSequence(getTokenStart(), getTokenEnd());
    for (TodoIndexEntry entry : TODO_PATTERNS) {
      Matcher matcher = Pattern.compile(entry.pattern(), entry.caseSensitive() ? 0 : Pattern.CASE_INSENSITIVE).matcher(token);
      while (matcher.find()) myOccurrenceConsumer.incTodoOccurrence(entry);
    }
  }
}
