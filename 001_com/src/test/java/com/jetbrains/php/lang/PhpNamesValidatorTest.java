/*
 * Checks the names validator registered for PHP on a few names that are or are not keywords and
 * identifiers.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.testFramework.PluginTestUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpNamesValidatorTest {
  @Test
  void registeredValidatorTellsKeywordsAndIdentifiers() throws Exception {
    PluginTestUtil.startApplication();
    NamesValidator validator = new LanguageExtension<NamesValidator>("com.intellij.lang.namesValidator").forLanguage(PhpLanguage.INSTANCE);
    // "Function" counts as a keyword despite its capital, so the keyword check ignores case; the
    // project argument is null throughout.
    assertTrue(validator.isKeyword("Function", null) && validator.isIdentifier("_name1", null));
    // A leading digit or a leading "$" makes a name fail as an identifier.
    assertFalse(validator.isKeyword("name", null) || validator.isIdentifier("1name", null) || validator.isIdentifier("$name", null));
  }
}
