/*
 * Defines the extended PHP regex language as a dependent language built on the plain PHP regex
 * language, exposed as one shared instance.
 */
package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.DependentLanguage;
import com.intellij.lang.Language;

public class PhpRegexpExtendedLanguage extends Language implements DependentLanguage {

  public static final PhpRegexpExtendedLanguage INSTANCE = new PhpRegexpExtendedLanguage();

  private PhpRegexpExtendedLanguage() {
    super(PhpRegexpLanguage.INSTANCE, "PhpRegExpExtended");
  }
}
