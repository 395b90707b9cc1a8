// Stand-in for the platform's LiveTemplateLookupElement: a completion variant that inserts a live template.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class LiveTemplateLookupElement extends LookupElement {
  private final String myLookupString;

  protected LiveTemplateLookupElement(String lookupString) {
    myLookupString = lookupString;
  }

  @Override
  public String getLookupString() {
    return myLookupString;
  }
}
