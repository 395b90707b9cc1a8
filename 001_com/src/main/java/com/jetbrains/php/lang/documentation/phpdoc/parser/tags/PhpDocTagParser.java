package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

/**
 * What the PhpDoc parser accepts in a tag's value.
 */
public class PhpDocTagParser {
  /** Whether the text can bound an int range ("int<min, 10>"): "min", "max" or a decimal integer that fits a long. */
  public static boolean isIntRangeBound(String text) {
    if (text == null) return false;
    if (text.equals("min") || text.equals("max")) return true;
    // The pattern comes first, so parsing fails only on overflow: "9223372036854775807" is
    // accepted, "9223372036854775808" is not.
    if (!text.matches("[-+]?\\d+")) return false;
    try {
      Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }
}
