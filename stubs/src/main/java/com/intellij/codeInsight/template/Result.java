// Stand-in for the platform's Result: the value a template expression computed; its text is what goes into the document.
package com.intellij.codeInsight.template;

public interface Result {
  @Override
  String toString();
}
