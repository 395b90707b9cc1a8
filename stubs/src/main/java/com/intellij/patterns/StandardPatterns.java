// Stand-in for the platform's StandardPatterns: patterns of strings and the combinations of patterns.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

public class StandardPatterns {
  /** Any character. */
  public static CharPattern character() {
    return new CharPattern();
  }

  public static StringPattern string() {
    return new StringPattern();
  }

  public static <T> ElementPattern<T> not(ElementPattern<T> pattern) {
    return new ObjectPattern.Capture<>(new InitialPatternCondition<T>(null) {
      @Override
      public boolean accepts(Object o, ProcessingContext context) {
        return !pattern.accepts(o, context);
      }
    });
  }

  @SafeVarargs
  public static <T> ElementPattern<T> or(ElementPattern<? extends T>... patterns) {
    return new ObjectPattern.Capture<>(new InitialPatternCondition<T>(null) {
      @Override
      public boolean accepts(Object o, ProcessingContext context) {
        for (ElementPattern<? extends T> pattern : patterns) {
          if (pattern.accepts(o, context)) return true;
        }
        return false;
      }
    });
  }

  /** A pattern of collections of that element class. */
  public static <T> CollectionPattern<T> collection(Class<T> aClass) {
    return new CollectionPattern<>();
  }

  public static <T> CollectionPattern<T> collection() {
    return new CollectionPattern<>();
  }

  /** Accepts nothing. */
  public static <T> ElementPattern<T> alwaysFalse() {
    return new ObjectPattern.Capture<>(new InitialPatternCondition<T>(null) {
      @Override
      public boolean accepts(Object o, ProcessingContext context) {
        return false;
      }
    });
  }
}
