/*
 * Compares string arrays by prefix and suffix, and escapes or unescapes text for single- or
 * double-quoted PHP literals. Escaping looks each character up in one of two bidirectional maps.
 * Unescaping streams lexer tokens through StringLiteralSpliterator, reverses the same maps for
 * valid escape tokens, and falls back to hex, braced-hex and octal parsing. isUnescapableText
 * decides whether createTextWithChangedQuotes returns a result.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpStringUtil {
  /**
   * Returns the longest common leading run, copied from arr1. For example, ["a","B","c"] and
   * ["A","b","d"] compared case-insensitively give ["a","B"].
   */
  public static String @NotNull [] intersectFromBegin(String[] arr1, String[] arr2, boolean caseSensitive) {
    int i = 0;
    while (i < arr1.length && i < arr2.length && (caseSensitive ? arr1[i].equals(arr2[i]) : arr1[i].equalsIgnoreCase(arr2[i]))) {
      i++;
    }
    return Arrays.copyOf(arr1, i);
  }

  /**
   * Walks both arrays from their ends and returns arr1's matching tail.
   */
  public static String @NotNull [] intersectFromEnd(String[] arr1, String[] arr2, boolean caseSensitive) {
    int i1 = arr1.length - 1;
    int i2 = arr2.length - 1;
    while (i1 > -1 && i2 > -1 && (caseSensitive ? arr1[i1].equals(arr2[i2]) : arr1[i1].equalsIgnoreCase(arr2[i2]))) {
      i1--;
      i2--;
    }
    return Arrays.copyOfRange(arr1, i1 + 1, arr1.length);
  }

  /**
   * Drops where's leading elements that match what. For where [a,b,c] and what [a,b], the result
   * is [c]. When nothing matches, the same where instance is returned rather than a copy.
   */
  public static String @NotNull [] subtractFromBegin(String[] where, String[] what, boolean caseSensitive) {
    int i = 0;
    while (i < where.length && i < what.length && isEquals(what[i], where[i], caseSensitive)) {
      i++;
    }
    return i == 0 ? where : Arrays.copyOfRange(where, i, where.length);
  }

  /**
   * Drops the trailing elements that match and always returns a new array.
   */
  public static String @NotNull [] subtractFromEnd(String[] where, String[] what, boolean caseSensitive) {
    int iWhere = where.length - 1;
    int iWhat = what.length - 1;
    while (iWhere > -1 && iWhat > -1 && (caseSensitive ? where[iWhere].equals(what[iWhat]) : where[iWhere].equalsIgnoreCase(what[iWhat]))) {
      iWhere--;
      iWhat--;
    }
    return Arrays.copyOf(where, iWhere + 1);
  }

  /**
   * An empty what is a prefix of anything; a what longer than where returns false.
   */
  public static boolean isPrefix(String[] where, String[] what, boolean caseSensitive) {
    for (int i = 0; i < what.length; i++) {
      if (i >= where.length || !isEquals(what[i], where[i], caseSensitive)) {
        return false;
      }
    }
    return true;
  }

  public static boolean isPrefix(String[] where, String[] what) {
    return isPrefix(where, what, false);
  }

  /**
   * Always compares case-insensitively. Only the overlapping tails are compared, so the loop stops
   * as soon as either array runs out.
   */
  public static boolean isSuffix(String[] where, String[] what) {
    int iR = where.length - 1;
    int iL = what.length - 1;
    while (iR > -1 && iL > -1) {
      if (!what[iL].equalsIgnoreCase(where[iR])) return false;
      iR--;
      iL--;
    }
    return true;
  }

  public static boolean isEquals(String[] a, String[] b, boolean caseSensitive) {
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; i++) {
      if (caseSensitive ? !a[i].equals(b[i]) : !a[i].equalsIgnoreCase(b[i])) return false;
    }
    return true;
  }

  public static boolean isEquals(@NotNull String a, @NotNull String b, boolean caseSensitive) {
    return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }

  /**
   * Appends the first length characters of str, replacing each one that has a map entry and is not
   * filtered out.
   */
  private static void escapeStringCharacters(int length, @NotNull String str, @NotNull @NonNls StringBuilder buffer, boolean isSingleLiteral, Set<Character> filter, BidirectionalMap<Character, String> escapeMap) {
    char ch;
    String escapedChar;
    for (int idx = 0; idx < length; idx++) {
      ch = str.charAt(idx);
      escapedChar = getEscapedChar(filter, escapeMap, ch);
      // In single-quoted mode, a backslash followed by anything except a quote or a backslash is
      // copied raw. So a backslash before 'n' stays one backslash, while a backslash before a
      // quote becomes two backslashes.
      if ((isSingleLiteral && ch == '\\' && str.substring(idx).length() > 1 && !escapeMapSQ.containsKey(str.charAt(idx + 1))) || escapedChar == null) {
        buffer.append(ch);
      }
      else {
        buffer.append(escapedChar);
      }
    }
  }

  /**
   * Map raw characters to their escape sequence text. get serves escaping, and getKeysByValue
   * serves unescaping in unescapeChar.
   */
  private static final BidirectionalMap<Character, String> escapeMapDQ = new BidirectionalMap<>();
  private static final BidirectionalMap<Character, String> escapeMapSQ = new BidirectionalMap<>();
  static {
    escapeMapDQ.put('\r', "\\r");
    escapeMapDQ.put('\t', "\\t");
    escapeMapDQ.put('\n', "\\n");
    escapeMapDQ.put('\f', "\\f");
    // These two control characters map to \e and \v.
    escapeMapDQ.put((char)0x1b, "\\e");
    escapeMapDQ.put((char)0xb, "\\v");
    escapeMapDQ.put('"', "\\\"");
    escapeMapDQ.put('$', "\\$");
    escapeMapDQ.put('\\', "\\\\");

    escapeMapSQ.put('\'', "\\'");
    escapeMapSQ.put('\\', "\\\\");
  }

  @Nullable
  private static String getEscapedChar(Set<Character> filter, BidirectionalMap<Character, String> escapeMap, char ch) {
    return filter.contains(ch) ? null : escapeMap.get(ch);
  }

  public static String escapeText(String arg, boolean isSingleLiteral) {
    return escapeText(arg, isSingleLiteral, Collections.emptySet());
  }

  @Deprecated
  public static String escapeText(String arg, boolean isSingleLiteral, Character... exceptedEscapeSymbols) {
    return escapeText(arg, isSingleLiteral, Set.of(exceptedEscapeSymbols));
  }

  /**
   * Scans for the first character that needs escaping. If there is none, arg itself is returned
   * without building a new string.
   */
  public static String escapeText(String arg, boolean isSingleLiteral, Set<Character> exceptedEscapeSymbols) {
    BidirectionalMap<Character, String> escapeMap = isSingleLiteral ? escapeMapSQ : escapeMapDQ;

    for (int c = 0; c < arg.length(); c++) {
      if (getEscapedChar(exceptedEscapeSymbols, escapeMap, arg.charAt(c)) != null) {
        final StringBuilder buffer = new StringBuilder(arg.length());
        escapeStringCharacters(arg.length(), arg, buffer, isSingleLiteral, exceptedEscapeSymbols, escapeMap);
        return buffer.toString();
      }
    }
    return arg;
  }

  /**
   * Concatenates token texts in order, replacing each valid escape token that is not excepted. The
   * stream is sequential, so String::concat only satisfies reduce's signature.
   */
  public static String unescapeText(String arg, boolean isSingleLiteral, Set<String> exceptedSet) {
    return StreamSupport.stream(new StringLiteralSpliterator(arg, isSingleLiteral), false)
      .reduce("", (result,pair) -> result + tryUnescapeChar(pair, arg, isSingleLiteral, exceptedSet), String::concat);
  }

  public static String unescapeText(String arg, boolean isSingleLiteral) {
    return unescapeText(arg, isSingleLiteral, Collections.emptySet());
  }

  @Deprecated
  public static String unescapeText(String arg, boolean isSingleLiteral, String... exceptedEscapeSymbols) {
    return unescapeText(arg, isSingleLiteral, Set.of(exceptedEscapeSymbols));
  }

  /**
   * exceptedSet holds escape token texts such as a backslash followed by n, not the characters
   * they stand for.
   */
  private static String tryUnescapeChar(Pair<TextRange, IElementType> pair, String text, boolean isSingleLiteral, Set<String> exceptedSet) {
    String tokenText = pair.first.substring(text);
    return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN.equals(pair.second )&& !exceptedSet.contains(tokenText) ? unescapeChar(tokenText, isSingleLiteral) : tokenText;
  }

  /**
   * True only when no token is an invalid escape and no valid escape is the backslash-r sequence.
   */
  public static boolean isUnescapableText(String arg, boolean isSingleLiteral) {
    return StreamSupport.stream(new StringLiteralSpliterator(arg, isSingleLiteral), false)
      .noneMatch(pair -> StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN.equals(pair.second) || isBadEscapeSymbol(pair.second, pair.first.substring(arg)));
  }

  private static boolean isBadEscapeSymbol(IElementType type, String tokenText) {
    return (StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN.equals(type)) && tokenText.equals("\\r");
  }

  @NotNull
  private static String unescapeChar(String token, boolean isSingleLiteral) {
    List<Character> unescapedChar = isSingleLiteral ? escapeMapSQ.getKeysByValue(token) : escapeMapDQ.getKeysByValue(token);
    if (unescapedChar != null) {
      return String.valueOf(unescapedChar.get(0));
    }
    else if (token.startsWith("\\")) {
      if (token.startsWith("\\x")) {
        token = token.substring(2);
        return isHex(token) ? String.valueOf((char)Integer.parseInt(token,16)) : "";
      }
      else if (token.startsWith("\\u")) {
        token = token.substring(3, token.length() - 1);
        // The cast to char keeps only the low 16 bits, so a code point above 0xFFFF is truncated.
        return isHex(token) ? String.valueOf((char)Integer.parseInt(token,16)) : "";
      }
      else {
        token = token.substring(1);
        return isOct(token) ? String.valueOf((char)Integer.parseInt(token,8)) : "";
      }
    }
    else {
      return token;
    }
  }

  private static boolean isHex(String token) {
    if (token.isEmpty()) return false;
    for (char c : token.toCharArray()) {
      if (!StringUtil.isHexDigit(c)) return false;
    }
    return true;
  }

  /**
   * Unlike isHex, this accepts an empty token.
   */
  private static boolean isOct(String token) {
    for (char c : token.toCharArray()) {
      if (!StringUtil.isOctalDigit(c)) return false;
    }
    return true;
  }

  @NotNull
  public static String unescapeText(@NotNull StringLiteralExpression string) {
    return unescapeText(string.getContents(), string.isSingleQuote());
  }

  @Nullable
  public static String createTextWithChangedQuotes(String text, boolean singleQuote) {
    // Returns null when the text holds an invalid escape or the backslash-r escape.
    return isUnescapableText(text, singleQuote) ? PhpReplaceQuotesIntention.createTextWithChangedQuotes(text, singleQuote) : null;
  }

  /**
   * Exposes the string lexer's tokens over a text as (range, token type) pairs. The size is
   * reported as unknown, with no characteristics.
   */
  public static class StringLiteralSpliterator extends Spliterators.AbstractSpliterator<Pair<TextRange, IElementType>> {
    private final String myText;
    private final PhpStringLiteralLexer myLexer;

    public StringLiteralSpliterator(String text, boolean isSingleLiteral) {
      super(Long.MAX_VALUE, 0);
      this.myText = text;
      if (isSingleLiteral) {
        myLexer = new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1);
      }
      else {
        myLexer = new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL, 2);
      }
      myLexer.start(text);
    }

    @Override
    public boolean tryAdvance(Consumer<? super Pair<TextRange, IElementType>> consumer) {
      // The last token is passed to the consumer, and false is returned in the same call. The
      // stream still receives that token, and the lexer is never advanced past the end of the
      // text.
      if (myLexer.getTokenEnd() <= myText.length()) {
        TextRange token = new TextRange(myLexer.getTokenStart(), myLexer.getTokenEnd());
        consumer.accept(Pair.create(token, myLexer.getTokenType()));
        if (myLexer.getTokenEnd() >= myText.length()) return false;
        myLexer.advance();
        return true;
      }
      return false;
    }
  }

  @NotNull
  public static Set<String> createCaseInsensitiveSet() {
    return CollectionFactory.createCaseInsensitiveStringSet();
  }

  @NotNull
  public static Collector<String, ?, Set<String>> toCaseInsensitiveSet() {
    // Builds a collector whose sets compare strings case-insensitively.
    return Collectors.toCollection(PhpStringUtil::createCaseInsensitiveSet);
  }
}
