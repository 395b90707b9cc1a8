/*
 * Maps regex property names to short descriptions. The names come from a fixed table of Unicode
 * general categories and extra X-properties, plus one entry for each Java Unicode script, and all
 * are merged into one combined table when the class loads. Lookups scan that combined table in
 * order, so entries from the fixed table are found before any script entry.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.openapi.util.text.StringUtil;

public final class PhpRegExprPropertiesProvider {
  /**
   * Each row is {name, description}; the name is matched exactly and case-sensitively by
   * getPropertyDescription, so "lu" finds nothing while "Lu" yields "Upper case letter".
   */
  private static final String[][] PROPERTY_NAMES = {
    {"C", "Other"},
    {"Cc", "Control"},
    {"Cf", "Format"},
    {"Cn", "Unassigned"},
    {"Co", "Private use"},
    {"Cs", "Surrogate"},
    {"L", "Letter"},
    {"Ll", "Lower case letter"},
    {"Lm", "Modifier letter"},
    {"Lo", "Other letter"},
    {"Lt", "Title case letter"},
    {"Lu", "Upper case letter"},
    {"L&", "Ll, Lu, or Lt"},
    {"M", "Mark"},
    {"Mc", "Spacing mark"},
    {"Me", "Enclosing mark"},
    {"Mn", "Non-spacing mark"},
    {"N", "Number"},
    {"Nd", "Decimal number"},
    {"Nl", "Letter number"},
    {"No", "Other number"},
    {"P", "Punctuation"},
    {"Pc", "Connector punctuation"},
    {"Pd", "Dash punctuation"},
    {"Pe", "Close punctuation"},
    {"Pf", "Final punctuation"},
    {"Pi", "Initial punctuation"},
    {"Po", "Other punctuation"},
    {"Ps", "Open punctuation"},
    {"S", "Symbol"},
    {"Sc", "Currency symbol"},
    {"Sk", "Modifier symbol"},
    {"Sm", "Mathematical symbol"},
    {"So", "Other symbol"},
    {"Z", "Separator"},
    {"Zl", "Line separator"},
    {"Zp", "Paragraph separator"},
    {"Zs", "Space separator"},
    {"Xan", "Alphanumeric: union of properties L and N"},
    {"Xps", "POSIX space: property Z or tab, NL, VT, FF, CR"},
    {"Xsp", "Perl space: property Z or tab, NL, VT, FF, CR"},
    {"Xuc", "Univerally-named character: one that can be represented by a Universal Character Name"},
    {"Xwd", "Perl word: property Xan or underscore"}
  };

  /**
   * This must stay declared above the static block, because static initializers run in text order
   * and the block below reads its length.
   */
  private static final String[][] UNICODE_SCRIPTS_NAMES = getUnicodeScriptsNames();

  private static final String[][] ALL_KNOWN_PROPERTIES;
  static {
    // The fixed properties are copied first and the scripts after them, so a name found in both
    // tables resolves to the fixed table's description.
    ALL_KNOWN_PROPERTIES = new String[UNICODE_SCRIPTS_NAMES.length + PROPERTY_NAMES.length][2];
    int i = 0;
    for (int j = 0; j < PROPERTY_NAMES.length; j++) {
      ALL_KNOWN_PROPERTIES[i] = PROPERTY_NAMES[j];
      i++;
    }
    for (int j = 0; j < UNICODE_SCRIPTS_NAMES.length; j++) {
      ALL_KNOWN_PROPERTIES[i] = UNICODE_SCRIPTS_NAMES[j];
      i++;
    }
  }

  /**
   * Builds one row per Character.UnicodeScript constant with a null description; the name is
   * lower-cased and then capitalized, so LATIN becomes "Latin" and OLD_ITALIC becomes
   * "Old_italic".
   */
  private static String[][] getUnicodeScriptsNames() {
    Character.UnicodeScript[] values = Character.UnicodeScript.values();
    String[][] res = new String[values.length][2];
    for (int i = 0; i < values.length; i++) {
      res[i] = new String[] {StringUtil.capitalize(StringUtil.toLowerCase(values[i].name())), null};
    }
    return res;
  }

  public static String[][] getAllKnownProperties() {
    return ALL_KNOWN_PROPERTIES;
  }

  /**
   * Returns null for a null or blank name, for a name not in the table, and also for any script
   * name, because script rows carry a null description.
   */
  public static String getPropertyDescription(String name) {
    if (StringUtil.isEmptyOrSpaces(name)) {
      return null;
    }
    for (String[] property : ALL_KNOWN_PROPERTIES) {
      if (property[0].equals(name)) {
        return property[1];
      }
    }
    return null;
  }

}
