// Stand-in for the platform's BundledDictionaryProvider: a plug-in's word lists (resource names) that the spell checker
// reads besides its own dictionary.
package com.intellij.spellchecker;

public interface BundledDictionaryProvider {
  String[] getBundledDictionaries();
}
