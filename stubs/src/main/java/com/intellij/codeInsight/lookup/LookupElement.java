// Stand-in for the platform's LookupElement: one completion variant, its strings, its presentation and what inserting it does.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement extends UserDataHolderBase {
  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

  public abstract String getLookupString();

  public Set<String> getAllLookupStrings() {
    return Collections.singleton(getLookupString());
  }

  public Object getObject() {
    return this;
  }

  public PsiElement getPsiElement() {
    Object o = getObject();
    return o instanceof PsiElement element ? element : null;
  }

  public boolean isValid() {
    PsiElement element = getPsiElement();
    return element == null || element.isValid();
  }

  public boolean isCaseSensitive() {
    return true;
  }

  /** Whether the variant is offered in the list that pops up while typing, not only on an explicit request. */
  public boolean isWorthShowingInAutoPopup() {
    return true;
  }

  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return AutoCompletionPolicy.SETTINGS_DEPENDENT;
  }

  public void handleInsert(InsertionContext context) {
  }

  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  public LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
    return null;
  }

  /** This element, or the element a decorator wraps, when it is of the key's class. */
  @SuppressWarnings("unchecked")
  public <T> T as(ClassConditionKey<T> conditionKey) {
    return conditionKey.isInstance(this) ? (T)this : null;
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
