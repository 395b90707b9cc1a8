package com.jetbrains.php.lang;

import com.intellij.lang.Language;

/**
 * The PHP language. INJECTABLE_INSTANCE is the dialect used for PHP injected into other files, where the
 * opening tag may be missing.
 */
public class PhpLanguage extends Language {
  public static final PhpLanguage INSTANCE = new PhpLanguage();
  /**
   * Declared after INSTANCE because static fields initialise in order, so the base passed here is
   * already set.
   */
  public static final PhpLanguage INJECTABLE_INSTANCE = new PhpLanguage(INSTANCE, "InjectablePHP");

  private PhpLanguage() {
    super("PHP", "text/php", "application/x-php");
  }

  private PhpLanguage(Language base, String id) {
    super(base, id);
  }

  @Override
  public String getDisplayName() {
    return "PHP";
  }
}
