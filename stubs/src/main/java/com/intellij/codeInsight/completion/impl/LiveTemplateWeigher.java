// Stand-in for the platform's LiveTemplateWeigher: puts live-template variants before the others.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement;

public class LiveTemplateWeigher extends LookupElementWeigher {
  public LiveTemplateWeigher() {
    super("templates");
  }

  @Override
  public Comparable weigh(LookupElement element) {
    return element instanceof LiveTemplateLookupElement ? 0 : 1;
  }
}
