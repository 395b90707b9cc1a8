// Stand-in for the platform's LookupElementDecorator: a lookup element that hands everything on to the element it wraps.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.ClassConditionKey;

import java.util.Set;

/**
 * isWorthShowingInAutoPopup is not passed on, so a decorator answers true whatever it wraps, while
 * the platform's decorator asks the wrapped element.
 */
public abstract class LookupElementDecorator<T extends LookupElement> extends LookupElement {
  private final T myDelegate;

  protected LookupElementDecorator(T delegate) {
    myDelegate = delegate;
  }

  public T getDelegate() {
    return myDelegate;
  }

  @Override
  public String getLookupString() {
    return myDelegate.getLookupString();
  }

  @Override
  public Set<String> getAllLookupStrings() {
    return myDelegate.getAllLookupStrings();
  }

  @Override
  public Object getObject() {
    return myDelegate.getObject();
  }

  @Override
  public boolean isValid() {
    return myDelegate.isValid();
  }

  @Override
  public boolean isCaseSensitive() {
    return myDelegate.isCaseSensitive();
  }

  @Override
  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return myDelegate.getAutoCompletionPolicy();
  }

  @Override
  public void handleInsert(InsertionContext context) {
    myDelegate.handleInsert(context);
  }

  @Override
  public <R> R as(ClassConditionKey<R> conditionKey) {
    R self = super.as(conditionKey);
    return self != null ? self : myDelegate.as(conditionKey);
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    myDelegate.renderElement(presentation);
  }

  public static <T extends LookupElement> LookupElementDecorator<T> withInsertHandler(T element, InsertHandler<? super LookupElementDecorator<T>> handler) {
    return new LookupElementDecorator<>(element) {
      @Override
      public void handleInsert(InsertionContext context) {
        handler.handleInsert(context, this);
      }
    };
  }
}
