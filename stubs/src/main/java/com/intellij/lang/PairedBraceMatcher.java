// Stand-in for the platform's PairedBraceMatcher: a language's pairs of brace tokens (registered as lang.braceMatcher).
package com.intellij.lang;

public interface PairedBraceMatcher {
  BracePair[] getPairs();
}
