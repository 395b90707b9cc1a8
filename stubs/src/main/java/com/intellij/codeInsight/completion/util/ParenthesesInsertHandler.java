// Stand-in for the platform's ParenthesesInsertHandler: after the chosen variant, writes "(" and ")" (unless they are
// there already), with a space before or between them as asked; the caret goes inside when there are parameters.
package com.intellij.codeInsight.completion.util;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;

public abstract class ParenthesesInsertHandler<T extends LookupElement> implements InsertHandler<T> {
  public static final ParenthesesInsertHandler<LookupElement> WITH_PARAMETERS = getInstance(true);
  public static final ParenthesesInsertHandler<LookupElement> NO_PARAMETERS = getInstance(false);

  private final boolean mySpaceBeforeParentheses;
  private final boolean mySpaceBetweenParentheses;
  private final boolean myInsertRightParenthesis;

  protected ParenthesesInsertHandler(boolean spaceBeforeParentheses, boolean spaceBetweenParentheses, boolean insertRightParenthesis) {
    mySpaceBeforeParentheses = spaceBeforeParentheses;
    mySpaceBetweenParentheses = spaceBetweenParentheses;
    myInsertRightParenthesis = insertRightParenthesis;
  }

  protected ParenthesesInsertHandler() {
    this(false, false, true);
  }

  public static <T extends LookupElement> ParenthesesInsertHandler<T> getInstance(boolean hasParameters) {
    return getInstance(hasParameters, false, false, true, false);
  }

  public static <T extends LookupElement> ParenthesesInsertHandler<T> getInstance(boolean hasParameters,
                                                                              boolean spaceBeforeParentheses,
                                                                              boolean spaceBetweenParentheses,
                                                                              boolean insertRightParenthesis,
                                                                              boolean allowParametersOnNextLine) {
    // allowParametersOnNextLine is ignored: an existing "(" is looked for only past spaces and
    // tabs, never on a later line, which the platform permits when the flag is set.
    return new ParenthesesInsertHandler<>(spaceBeforeParentheses, spaceBetweenParentheses, insertRightParenthesis) {
      @Override
      protected boolean placeCaretInsideParentheses(InsertionContext context, T item) {
        return hasParameters;
      }
    };
  }

  protected abstract boolean placeCaretInsideParentheses(InsertionContext context, T item);

  @Override
  public void handleInsert(InsertionContext context, T item) {
    Document document = context.getDocument();
    CharSequence text = document.getCharsSequence();
    int offset = context.getTailOffset();
    int next = offset;
    while (next < text.length() && (text.charAt(next) == ' ' || text.charAt(next) == '\t')) next++;
    // The completion char is not read. The platform also puts the caret inside when the variant
    // was chosen by typing "(", and keeps that "(" from being added. Here only
    // placeCaretInsideParentheses decides, and shouldAddCompletionChar is left as it was.
    boolean inside = placeCaretInsideParentheses(context, item);
    if (next < text.length() && text.charAt(next) == '(') {
      // The parentheses are there already: the caret goes inside them, or after them when they are empty.
      int close = next + 1;
      while (close < text.length() && Character.isWhitespace(text.charAt(close))) close++;
      boolean empty = close < text.length() && text.charAt(close) == ')';
      context.getEditor().getCaretModel().moveToOffset(inside || !empty ? next + 1 : close + 1);
      return;
    }
    String open = (mySpaceBeforeParentheses ? " " : "") + "(" + (mySpaceBetweenParentheses ? " " : "");
    String close = myInsertRightParenthesis ? (mySpaceBetweenParentheses ? " " : "") + ")" : "";
    document.insertString(offset, open + close);
    int caret = inside || !myInsertRightParenthesis ? offset + open.length() : offset + open.length() + close.length();
    context.getEditor().getCaretModel().moveToOffset(caret);
  }
}
