// Stand-in for the platform's StringTokenizer: splits a string at the delimiter characters, as the JDK's tokenizer does.
package com.intellij.util.text;

public class StringTokenizer extends java.util.StringTokenizer {
  public StringTokenizer(String str, String delim) {
    super(str, delim);
  }
}
