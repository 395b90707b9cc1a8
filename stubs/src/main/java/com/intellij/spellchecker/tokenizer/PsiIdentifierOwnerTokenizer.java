// Stand-in for the platform's PsiIdentifierOwnerTokenizer: a declaration's name is checked as an identifier (a typo is
// mended by renaming the declaration).
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.spellchecker.inspections.IdentifierSplitter;

public class PsiIdentifierOwnerTokenizer extends Tokenizer<PsiNameIdentifierOwner> {
  public static final PsiIdentifierOwnerTokenizer INSTANCE = new PsiIdentifierOwnerTokenizer();

  @Override
  public void tokenize(PsiNameIdentifierOwner element, TokenConsumer consumer) {
    PsiElement identifier = element.getNameIdentifier();
    if (identifier == null) return;
    consumer.consumeToken(identifier, true, IdentifierSplitter.getInstance());
  }
}
