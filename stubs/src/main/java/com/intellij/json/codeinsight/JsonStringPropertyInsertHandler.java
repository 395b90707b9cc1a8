// Stand-in for the platform's JsonStringPropertyInsertHandler: completes a string value by putting the chosen text
// between the quotes of the literal at the caret (the text typed so far is replaced).
package com.intellij.json.codeinsight;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;

public class JsonStringPropertyInsertHandler implements InsertHandler<LookupElement> {
  private final String myText;

  public JsonStringPropertyInsertHandler(String text) {
    myText = text;
  }

  @Override
  public void handleInsert(InsertionContext context, LookupElement item) {
    Document document = context.getDocument();
    CharSequence chars = document.getCharsSequence();
    int start = context.getStartOffset();
    int end = context.getTailOffset();
    while (end < chars.length() && chars.charAt(end) != '"' && chars.charAt(end) != '\n') end++;
    document.replaceString(start, end, myText);
  }
}
