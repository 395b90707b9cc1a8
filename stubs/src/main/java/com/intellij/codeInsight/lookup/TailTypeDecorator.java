// Stand-in for the platform's TailTypeDecorator: a lookup element that, once inserted, has its tail type processed
// at the end of the inserted text.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.InsertionContext;

public abstract class TailTypeDecorator<T extends LookupElement> extends LookupElementDecorator<T> {
  protected TailTypeDecorator(T delegate) {
    super(delegate);
  }

  protected abstract TailType computeTailType(InsertionContext context);

  @Override
  public void handleInsert(InsertionContext context) {
    super.handleInsert(context);
    TailType tailType = computeTailType(context);
    // Unlike the platform's decorator, this stub does not ask TailType.isApplicable before
    // processing the tail.
    if (tailType != null) tailType.processTail(context.getEditor(), context.getTailOffset());
  }

  public static <T extends LookupElement> TailTypeDecorator<T> withTail(T element, TailType type) {
    return new TailTypeDecorator<>(element) {
      @Override
      protected TailType computeTailType(InsertionContext context) {
        return type;
      }
    };
  }
}
