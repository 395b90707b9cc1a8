// Stand-in for the platform's SuppressQuickFix: a fix that suppresses an inspection at a place.
package com.intellij.codeInspection;

public interface SuppressQuickFix extends LocalQuickFix {
  SuppressQuickFix[] EMPTY_ARRAY = new SuppressQuickFix[0];
}
