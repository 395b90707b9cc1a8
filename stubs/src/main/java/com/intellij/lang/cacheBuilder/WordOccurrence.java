// Stand-in for the platform's WordOccurrence: a word found in a text (its range and whether it is code, a comment,
// a literal or another language's text); a scanner may reuse one instance for every word.
package com.intellij.lang.cacheBuilder;

public final class WordOccurrence {
  public enum Kind {
    CODE, COMMENTS, LITERALS, FOREIGN_LANGUAGE
  }

  private CharSequence myText;
  private int myStart;
  private int myEnd;
  private Kind myKind;

  public WordOccurrence(CharSequence text, int start, int end, Kind kind) {
    init(text, start, end, kind);
  }

  public void init(CharSequence text, int start, int end, Kind kind) {
    myText = text;
    myStart = start;
    myEnd = end;
    myKind = kind;
  }

  public CharSequence getBaseText() {
    return myText;
  }

  public int getStart() {
    return myStart;
  }

  public int getEnd() {
    return myEnd;
  }

  public Kind getKind() {
    return myKind;
  }
}
