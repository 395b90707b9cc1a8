// Stand-in for the platform's TokenConsumer: takes the pieces of text a tokenizer finds in an element, each with the
// splitter that cuts it into words.
package com.intellij.spellchecker.tokenizer;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.Splitter;

public abstract class TokenConsumer {
  /** The element's whole text. */
  public void consumeToken(PsiElement element, Splitter splitter) {
    consumeToken(element, false, splitter);
  }

  /** The element's whole text; useRename: a typo there is mended by renaming the element. */
  public void consumeToken(PsiElement element, boolean useRename, Splitter splitter) {
    String text = element.getText();
    consumeToken(element, text, useRename, 0, TextRange.allOf(text), splitter);
  }

  /**
   * A piece of text that stands in the element at the offset; only the range of the text is checked.
   */
  public abstract void consumeToken(PsiElement element, String text, boolean useRename, int offsetInElement,
                                    TextRange rangeToCheck, Splitter splitter);
}
