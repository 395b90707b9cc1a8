/*
 * Registers one bundled dictionary, php.dic, with the spellchecker as a single-element name array.
 */
package com.jetbrains.php.spellchecker;

import com.intellij.spellchecker.BundledDictionaryProvider;

public final class PhpBundledDictionaryProvider implements BundledDictionaryProvider {
  @Override
  public String[] getBundledDictionaries() {
    return new String[]{"php.dic"};
  }
}
