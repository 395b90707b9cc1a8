package com.jetbrains.php.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

/**
 * The PsiBuilder as the PHP grammar uses it: token tests that eat what they match, and errors that name
 * what was expected.
 */
public class PhpPsiBuilder {
  private final PsiBuilder myBuilder;

  public PhpPsiBuilder(PsiBuilder builder) {
    myBuilder = builder;
  }

  public PsiBuilder getBuilder() {
    return myBuilder;
  }

  public IElementType getTokenType() {
    return myBuilder.getTokenType();
  }

  public String getTokenText() {
    return myBuilder.getTokenText();
  }

  /**
   * At the end of the text the current type is null, so no non-null type matches.
   */
  public boolean compare(IElementType type) {
    return myBuilder.getTokenType() == type;
  }

  public boolean compare(TokenSet types) {
    return types.contains(myBuilder.getTokenType());
  }

  /** Whether the current token is an identifier with this text (a word that is a keyword only in some places). */
  public boolean compareText(String word) {
    // Only IDENTIFIER tokens can match, and the case is ignored: "ReadOnly" matches "readonly",
    // but a keyword token never does.
    return compare(PhpTokenTypes.IDENTIFIER) && word.equalsIgnoreCase(myBuilder.getTokenText());
  }

  public boolean compareAndEat(IElementType type) {
    if (!compare(type)) return false;
    myBuilder.advanceLexer();
    return true;
  }

  public boolean compareAndEat(TokenSet types) {
    if (!compare(types)) return false;
    myBuilder.advanceLexer();
    return true;
  }

  /** Eats the token, or reports that the named thing was expected. */
  public boolean match(IElementType type, String what) {
    // On a mismatch nothing is eaten and the error is placed at the current token, so the caller
    // goes on as if the token were there.
    if (compareAndEat(type)) return true;
    error(PhpParserErrors.expected(what));
    return false;
  }

  /**
   * Step 0 is the current token and 1 the next; past the end the result is null.
   */
  public IElementType lookAhead(int steps) {
    return myBuilder.lookAhead(steps);
  }

  public void advanceLexer() {
    myBuilder.advanceLexer();
  }

  public PsiBuilder.Marker mark() {
    return myBuilder.mark();
  }

  public void error(String message) {
    myBuilder.error(message);
  }

  public boolean eof() {
    return myBuilder.eof();
  }
}
