// Stand-in for the platform's VersionedWordsScanner: a words scanner with a version, raised when it finds words
// differently (the word index is built anew then).
package com.intellij.lang.cacheBuilder;

public abstract class VersionedWordsScanner implements WordsScanner {
  public int getVersion() {
    return 0;
  }
}
