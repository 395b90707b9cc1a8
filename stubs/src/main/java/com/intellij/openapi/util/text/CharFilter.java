// Stand-in for the platform's CharFilter: accepts or rejects single characters.
package com.intellij.openapi.util.text;

@FunctionalInterface
public interface CharFilter {
  CharFilter NOT_WHITESPACE_FILTER = ch -> !Character.isWhitespace(ch);
  CharFilter WHITESPACE_FILTER = Character::isWhitespace;

  boolean accept(char ch);
}
