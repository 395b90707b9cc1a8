// Stand-in for the platform's SpellcheckingStrategy: a language's choice of what text of an element the spell checker
// reads (registered as spellchecker.support for the language). By default comments are read as prose and nothing else.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.PlainTextSplitter;

public class SpellcheckingStrategy {
  /** Reads nothing. */
  public static final Tokenizer<PsiElement> EMPTY_TOKENIZER = new Tokenizer<>() {
    @Override
    public void tokenize(PsiElement element, TokenConsumer consumer) {
    }
  };

  /** Reads a comment's text as prose. */
  protected final Tokenizer<PsiComment> myCommentTokenizer = new Tokenizer<>() {
    @Override
    public void tokenize(PsiComment element, TokenConsumer consumer) {
      consumer.consumeToken(element, PlainTextSplitter.getInstance());
    }
  };

  /** Whether the strategy is the one for the element (of the strategies registered for its language). */
  public boolean isMyContext(PsiElement element) {
    return true;
  }

  @SuppressWarnings("rawtypes")
  public Tokenizer getTokenizer(PsiElement element) {
    // Only comments are read; the platform also reads declaration names.
    return element instanceof PsiComment ? myCommentTokenizer : EMPTY_TOKENIZER;
  }
}
