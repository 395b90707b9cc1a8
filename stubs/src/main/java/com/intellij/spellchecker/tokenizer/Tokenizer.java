// Stand-in for the platform's spell-checking Tokenizer: hands the texts of an element that are checked to a consumer.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;

public abstract class Tokenizer<T extends PsiElement> {
  public abstract void tokenize(T element, TokenConsumer consumer);
}
