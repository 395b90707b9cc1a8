package com.jetbrains.smarty.lang.injection;

import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.jetbrains.smarty.lang.psi.SmartyTag;

/**
 * The patterns the injection rules of Smarty templates may use: the platform's, and a Smarty tag.
 */
public class SmartyPatterns extends PlatformPatterns {
  /**
   * A pattern that matches any Smarty tag element, for injection rules to narrow further.
   */
  public static PsiElementPattern.Capture<SmartyTag> smartyTag() {
    return psiElement(SmartyTag.class);
  }
}
