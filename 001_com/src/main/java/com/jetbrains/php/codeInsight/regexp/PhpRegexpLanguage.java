package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.Language;

import org.intellij.lang.regexp.RegExpLanguage;

/**
 * The PHP dialect of regular expressions (PCRE patterns in PHP strings), a kind of the regexp language.
 */
public final class PhpRegexpLanguage extends Language {
  public static final PhpRegexpLanguage INSTANCE = new PhpRegexpLanguage();

  /**
   * Private so that INSTANCE stays the only instance; callers compare languages by this object.
   */
  private PhpRegexpLanguage() {
    // A dialect of the generic regexp language; "PhpRegExp" is the ID it is known by.
    super(RegExpLanguage.INSTANCE, "PhpRegExp");
  }
}
