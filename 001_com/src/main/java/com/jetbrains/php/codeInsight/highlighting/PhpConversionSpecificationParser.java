package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the conversion specifications of a printf-style format string:
 * %[argnum$][flags][width][.precision]specifier, where the flags are -, +, space, 0 and 'char, and %% is a plain
 * percent sign. In a double-quoted string the argument number is written %1\$s, since $s would be a variable there.
 */
public final class PhpConversionSpecificationParser {
  /**
   * The apostrophe flag is not listed in FLAGS, since it also takes the next character as the
   * padding.
   */
  private static final String SPECIFIERS = "bcdeEfFgGhHosuxX";
  private static final String FLAGS = "-+ 0";

  private PhpConversionSpecificationParser() {
  }

  /**
   * The specifications of the format string by the number of the argument each one takes (1 for the first argument
   * after the format string): the explicit argument number, or else the next one in turn.
   */
  public static @NotNull MultiMap<Integer, ConversionSpecification> parseConversionSpecifications(@NotNull String contents, boolean singleQuoted) {
    MultiMap<Integer, ConversionSpecification> result = new MultiMap<>();
    int nextOrder = 1;
    int i = 0;
    while (i < contents.length()) {
      if (contents.charAt(i) != '%') {
        i++;
        continue;
      }
      // "%%" is skipped whole, so its second percent sign never starts a specification.
      if (i + 1 < contents.length() && contents.charAt(i + 1) == '%') {
        i += 2;
        continue;
      }
      ConversionSpecification specification = parse(contents, i, singleQuoted);
      if (specification == null) {
        // A percent sign that starts no valid specification is passed over, and scanning resumes
        // right after it.
        i++;
        continue;
      }
      // An explicit number does not advance nextOrder. In "%s %1$s %s" the orders are 1, 1 and 2,
      // which is why one key may hold several specifications.
      int order = specification.myExplicitOrder > 0 ? specification.myExplicitOrder : nextOrder++;
      specification.myOrder = order;
      result.putValue(order, specification);
      i = specification.myRange.getEndOffset();
    }
    return result;
  }

  /** The specification that starts at the percent sign at start, or null when none does. */
  private static ConversionSpecification parse(String text, int start, boolean singleQuoted) {
    int i = start + 1;
    int explicitOrder = 0;
    int digitsEnd = skipDigits(text, i);
    // In a single-quoted string the form is "%1$s". In a double-quoted string it is "%1\$s", so
    // the dollar is matched together with its backslash.
    String dollar = singleQuoted ? "$" : "\\$";
    if (digitsEnd > i && text.startsWith(dollar, digitsEnd)) {
      explicitOrder = Integer.parseInt(text.substring(i, digitsEnd));
      // Argument numbers start at 1, so "%0$s" is no specification.
      if (explicitOrder == 0) return null;
      i = digitsEnd + dollar.length();
    }
    int flagsStart = i;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (FLAGS.indexOf(c) >= 0) {
        i++;
      }
      else if (c == '\'' && i + 1 < text.length()) {
        // The quote flag always takes two characters: the quote and the padding character after
        // it, whatever that is.
        i += 2;
      }
      else {
        break;
      }
    }
    boolean hasFlags = i > flagsStart;
    // A "0" right after the percent sign is read as a flag, not width. For example, "%05d" has the
    // flag 0 and width 5.
    int widthEnd = skipDigits(text, i);
    boolean hasWidth = widthEnd > i;
    i = widthEnd;
    boolean hasPrecision = false;
    if (i < text.length() && text.charAt(i) == '.') {
      hasPrecision = true;
      // A dot with no digits after it still counts as a precision.
      i = skipDigits(text, i + 1);
    }
    // When the specifier is missing or unknown, there is no specification at all.
    if (i >= text.length() || SPECIFIERS.indexOf(text.charAt(i)) < 0) return null;
    // The range ends just past the specifier. For example, "%-5s" at offset 0 spans [0, 4).
    return new ConversionSpecification(new TextRange(start, i + 1), text.charAt(i), explicitOrder, hasFlags || hasWidth || hasPrecision);
  }

  private static int skipDigits(String text, int from) {
    int i = from;
    while (i < text.length() && Character.isDigit(text.charAt(i))) i++;
    return i;
  }

  /** One conversion specification: where it stands, its specifier and the argument it takes. */
  public static final class ConversionSpecification {
    private final TextRange myRange;
    private final char myType;
    private final int myExplicitOrder;
    private final boolean myFormatted;
    private int myOrder;

    private ConversionSpecification(TextRange range, char type, int explicitOrder, boolean formatted) {
      myRange = range;
      myType = type;
      myExplicitOrder = explicitOrder;
      myFormatted = formatted;
    }

    /** Where the specification stands in the format string. */
    public @NotNull TextRange getRangeInElement() {
      return myRange;
    }

    /** The conversion specifier, such as 's' or 'd'. */
    public char getType() {
      return myType;
    }

    /** The number of the argument it takes (1 for the first argument after the format string). */
    public int getOrder() {
      return myOrder;
    }

    /** Whether it takes the next argument in turn (no explicit argument number). */
    public boolean naturalOrder() {
      return myExplicitOrder == 0;
    }

    /** Whether it only inserts its argument: no flags, width or precision. */
    public boolean simple() {
      return !myFormatted;
    }
  }
}
