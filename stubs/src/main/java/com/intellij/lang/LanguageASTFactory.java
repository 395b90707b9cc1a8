// Stand-in for the platform's LanguageASTFactory: the tree node factory registered for a language.
package com.intellij.lang;

public final class LanguageASTFactory extends LanguageExtension<ASTFactory> {
  public static final LanguageASTFactory INSTANCE = new LanguageASTFactory();

  private LanguageASTFactory() {
    // No default factory is passed, so a language with none registered gives null here; the
    // platform falls back to its default factory.
    super("com.intellij.lang.ast.factory");
  }
}
