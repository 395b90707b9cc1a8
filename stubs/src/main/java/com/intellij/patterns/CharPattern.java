// Stand-in for the platform's CharPattern: patterns of single characters.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

public class CharPattern extends ObjectPattern<Character, CharPattern> {
  protected CharPattern() {
    super(Character.class);
  }

  /** A character that may stand inside a Java identifier. */
  public static CharPattern javaIdentifierPartCharacter() {
    return new CharPattern().with(new PatternCondition<Character>("javaIdentifierPart") {
      @Override
      public boolean accepts(Character c, ProcessingContext context) {
        return Character.isJavaIdentifierPart(c);
      }
    });
  }
}
