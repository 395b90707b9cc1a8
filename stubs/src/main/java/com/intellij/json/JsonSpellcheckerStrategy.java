// Stand-in for the platform's JsonSpellcheckerStrategy: the spell checker reads a JSON string's text between its quotes
// as prose (property names included).
package com.intellij.json;

import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.spellchecker.tokenizer.Tokenizer;

public class JsonSpellcheckerStrategy extends SpellcheckingStrategy {
  private static final Tokenizer<JsonStringLiteral> STRING_TOKENIZER = new Tokenizer<>() {
    @Override
    public void tokenize(JsonStringLiteral element, TokenConsumer consumer) {
      String text = element.getText();
      TextRange inQuotes = text.length() >= 2 && text.endsWith("\"") ? new TextRange(1, text.length() - 1) : new TextRange(1, text.length());
      consumer.consumeToken(element, text, false, 0, inQuotes, PlainTextSplitter.getInstance());
    }
  };

  @SuppressWarnings("rawtypes")
  @Override
  public Tokenizer getTokenizer(PsiElement element) {
    return element instanceof JsonStringLiteral ? STRING_TOKENIZER : super.getTokenizer(element);
  }
}
