/*
 * Static helpers for naming in PHP refactorings. Some check whether a string is a legal PHP name
 * of a given kind, using PhpLangUtil identifier and reserved-word tests, and the namespace checks
 * also depend on the language level. Others build names: they join word fragments with a
 * case-aware separator, or append counters until a name is free. The rest trim characters from the
 * ends of a string and split file names at their last dot. Only NameSuggestionsManager keeps
 * state: it gathers candidate names under integer priorities and returns them lowest priority
 * value first.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpNameUtil {
  /**
   * A lower value sorts earlier in NameSuggestionsManager.getSuggestions, so HIGH_PRIORITY names
   * come first.
   */
  public static final int HIGH_PRIORITY = 1;
  public static final int MEDIUM_PRIORITY = 2;
  public static final int LOW_PRIORITY = 3;

  private PhpNameUtil() {
  }

  public static @NotNull List<String> filterIdentifiers(final @NotNull Collection<String> names) {
    return ContainerUtil.filter(names, PhpLangUtil.PHP_IDENTIFIER_CONDITION);
  }

  /**
   * Compares element by element, case-insensitively only when ignoreCase is set. For example,
   * ["Foo","bar"] vs ["foo","BAR"] is true with ignoreCase and false without it.
   */
  public static boolean equals(@NotNull List<String> list1, @NotNull List<String> list2, final boolean ignoreCase) {
    int cur1, cur2;
    for (cur1 = 0, cur2 = 0; cur1 < list1.size() && cur2 < list2.size(); ++cur1, ++cur2) {
      if ((!ignoreCase || !list1.get(cur1).equalsIgnoreCase(list2.get(cur2)))
          && (ignoreCase || !list1.get(cur1).equals(list2.get(cur2)))) {
        return false;
      }
    }
    // The loop stops at the shorter list, so this rejects a list that is a strict prefix of the
    // other, e.g. ["a"] vs ["a","b"].
    return cur1 == list1.size() && cur2 == list2.size();
  }

  public static @NotNull List<String> splitName(@NotNull String name) {
    // Arrays.asList returns a fixed-size list, so callers can set elements but not add or remove
    // them.
    return Arrays.asList(NameUtil.nameToWords(name));
  }

  /**
   * Picks the join by the two boundary characters. "v1"+"2" gives "v1_2", "get"+"name" gives
   * "getName", "URL"+"PATH" gives "URL_PATH", "URL"+"Path" gives "URLPath", and "item"+"2" gives
   * "item2".
   */
  public static @NotNull String concatenateNames(@NotNull String name1, @NotNull String name2) {
    if (name1.isEmpty()) {
      return name2;
    }
    if (name2.isEmpty()) {
      return name1;
    }
    char lastCharInName1 = name1.charAt(name1.length() - 1);
    char firstCharInName2 = name2.charAt(0);
    String result;
    if (Character.isDigit(lastCharInName1) && Character.isDigit(firstCharInName2)) {
      result = name1 + "_" + name2;
    }
    else if (Character.isUpperCase(lastCharInName1) && Character.isUpperCase(firstCharInName2)) {
      if (isUppedCased(name2)) {
        result = name1 + "_" + name2;
      }
      else {
        result = name1 + name2;
      }
    }
    else if (Character.isLowerCase(lastCharInName1) && Character.isLowerCase(firstCharInName2)) {
      result = name1 + StringUtil.capitalize(name2);
    }
    else {
      result = name1 + name2;
    }
    return result;
  }

  public static boolean isUppedCased(@NotNull String str) {
    // Returns true for an empty string; any digit, underscore or lowercase letter makes it false.
    for (int i = 0; i < str.length(); ++i) {
      if (!Character.isUpperCase(str.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Make the suggested name index the minimum unique index among occupied names.
   */
  public static void unique(final List<String> names, final Set<String> occupiedNames) {
    // For each occupied entry, tries name1, name2, and so on against occupiedNames only, e.g. "x"
    // with {"x","x1"} becomes "x2". Because occupiedNames is not updated, a later entry that
    // reaches an already assigned candidate keeps its original value.
    Set<String> alreadyAddedNames = new HashSet<>();
    for (int i = 0; i < names.size(); ++i) {
      String suggestedName = names.get(i);
      if (occupiedNames.contains(suggestedName)) {
        String nameBase;
        int numericSuffix = 1;
        do {
          nameBase = suggestedName + numericSuffix;
          ++numericSuffix;
        } while (occupiedNames.contains(nameBase));
        if (alreadyAddedNames.add(nameBase)) {
          names.set(i, nameBase);
        }
      }
    }
  }

  public static @NotNull String unique(final @NotNull String suggestedName, final @NotNull String prefix, final @NotNull String suffix,
                                       final Condition<? super String> isOccupied) {
    // A free suggestedName is returned as is. Otherwise n counts up from 1 until
    // suggestedName+prefix+n+suffix is free, e.g. "item" with prefix "_" and "item", "item_1"
    // occupied gives "item_2".
    if (isOccupied.value(suggestedName)) {
      String nameBase;
      int numericSuffix = 1;
      do {
        nameBase = suggestedName + prefix + numericSuffix + suffix;
        ++numericSuffix;
      } while (isOccupied.value(nameBase));
      return nameBase;
    }
    return suggestedName;
  }

  public static @NotNull String getFullFileName(@NotNull String fileName, @NotNull String extension) {
    return fileName + "." + extension;
  }

  private static boolean isValidNameIdentifier(@NotNull String str) {
    // Shared by the class, constant, function and goto-label checks, which all refuse reserved
    // keywords.
    return PhpLangUtil.isPhpIdentifier(str) && !PhpLangUtil.isPhpReservedKeyword(str);
  }

  public static boolean isValidVariableName(@NotNull String str) {
    // Variable, method and class-constant names only need identifier shape; reserved keywords
    // pass.
    return PhpLangUtil.isPhpIdentifier(str);
  }

  public static boolean isValidClassName(@NotNull String str) {
    return isValidNameIdentifier(str) && !PhpLangUtil.isPhpReservedClassName(str);
  }

  public static boolean isValidClassConstantName(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str);
  }

  public static boolean isValidConstantName(@NotNull String str) {
    return isValidNameIdentifier(str);
  }

  public static boolean isValidFieldName(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str) && !PhpLangUtil.isPhpReservedFieldName(str);
  }

  public static boolean isValidFunctionName(@NotNull String str) {
    return isValidNameIdentifier(str);
  }

  public static boolean isValidMethodName(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str);
  }

  public static boolean isValidParameterName(@NotNull String str) {
    // A parameter must be a valid variable name and must not be the this reference.
    return !PhpLangUtil.isThisReference(str) && isValidVariableName(str);
  }

  /**
   * @deprecated Use {@link PhpNameUtil#isValidNamespaceName(String, PhpLanguageLevel)}
   */
  @Deprecated
  public static boolean isValidNamespaceName(@NotNull String str) {
    return isValidNamespaceName(str, PhpLanguageLevel.DEFAULT);
  }

  public static boolean isValidNamespaceName(@NotNull String str, @NotNull PhpLanguageLevel languageLevel) {
    // From PHP 8.0 on, reserved keywords are accepted as namespace segments; older levels reject
    // them.
    return PhpLangUtil.isPhpIdentifier(str) && (languageLevel.isAtLeast(PhpLanguageLevel.PHP800) || !PhpLangUtil.isPhpReservedKeyword(str));
  }

  public static boolean isValidGotoLabelName(@NotNull String str) {
    return isValidNameIdentifier(str);
  }

  /**
   * @deprecated Use {@link PhpNameUtil#isValidNamespaceFullName(String, PhpLanguageLevel)}
   */
  @Deprecated
  public static boolean isValidNamespaceFullName(@NotNull String str) {
    return isValidNamespaceFullName(str, PhpLanguageLevel.DEFAULT);
  }

  public static boolean isValidNamespaceFullName(@NotNull String str, @NotNull PhpLanguageLevel languageLevel) {
    return isValidNamespaceFullName(str, false, languageLevel);
  }

  /**
   * @deprecated Use {@link PhpNameUtil#isValidNamespaceFullName(String, boolean, PhpLanguageLevel)}
   */
  @Deprecated
  public static boolean isValidNamespaceFullName(@NotNull String str, boolean allowFullyQualified) {
    return isValidNamespaceFullName(str, allowFullyQualified, PhpLanguageLevel.DEFAULT);
  }

  public static boolean isValidNamespaceFullName(@NotNull String str, boolean allowFullyQualified,  @NotNull PhpLanguageLevel languageLevel) {
    if (StringUtil.isEmpty(str)) return false;
    // Splits at backslashes, and every segment must be a valid namespace name. Empty segments are
    // dropped only when allowFullyQualified is set, so "\Foo\Bar" passes then; otherwise its
    // leading empty segment fails the identifier check.
    for (String s : StringUtil.split(str, "\\", true, allowFullyQualified)) {
      if (!isValidNamespaceName(s, languageLevel)) {
        return false;
      }
    }
    return true;
  }

  public static boolean isValidFileName(@NotNull String fileName) {
    // Rejects an empty name and any name holding a forward slash or backslash.
    return !fileName.isEmpty() && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0;
  }

  public static boolean isPhpIdentifierInDoubleQuotes(@NotNull String identifier) {
    // The length check keeps a lone quote from counting as both the opening and the closing quote;
    // "\"EOT\"" passes.
    return identifier.length() > 1 &&
                           identifier.startsWith("\"") &&
                           identifier.endsWith("\"") &&
                           PhpLangUtil.isPhpIdentifier(identifier.substring(1, identifier.length() - 1));
  }

  public static boolean isValidHeredocIdentifier(@NotNull String heredocIdentifier, boolean isHereDoc) {
    // && binds tighter than ||, so the quoted form is accepted only for heredoc, while a bare
    // identifier is always accepted.
    return PhpLangUtil.isPhpIdentifier(heredocIdentifier) || isPhpIdentifierInDoubleQuotes(heredocIdentifier) && isHereDoc;
  }

  public static @NotNull String trimEnd(@NotNull String str, char... chars) {
    int length = str.length();
    if (length == 0) {
      return str;
    }
    char[] value = str.toCharArray();
    // Walks back while the character is one of chars. "a;;" with ';' gives "a", a string made
    // wholly of trimmed characters leaves i at -1 and gives "", and no chars leaves the text
    // unchanged.
    int i = value.length - 1;
    loop:
    while (i > -1) {
      for (char curChar : chars) {
        if (value[i] == curChar) {
          --i;
          continue loop;
        }
      }
      break;
    }
    char[] newValue = Arrays.copyOf(value, i + 1);
    return new String(newValue);
  }

  public static @NotNull String trimStart(@NotNull String str, char... chars) {
    int length = str.length();
    if (length == 0) {
      return str;
    }
    char[] value = str.toCharArray();
    // Mirror of trimEnd: the index advances past leading matches and the rest is copied.
    int i = 0;
    loop:
    while (i < value.length) {
      for (char curChar : chars) {
        if (value[i] == curChar) {
          ++i;
          continue loop;
        }
      }
      break;
    }
    char[] newValue = Arrays.copyOfRange(value, i, value.length);
    return new String(newValue);
  }

  public static @NotNull @NlsSafe String trim(@NlsSafe @NotNull String str, char... chars) {
    // Trims the end first, then the start, with the same character set.
    return trimStart(trimEnd(str, chars), chars);
  }

  public static @NotNull String getExtension(@NotNull String fileName) {
    // Uses the last dot, so "a.tar.gz" gives "gz", ".htaccess" gives "htaccess", and no dot gives
    // "".
    int lastIndex = fileName.lastIndexOf('.');
    if (lastIndex > -1) {
      return fileName.substring(lastIndex + 1);
    }
    return "";
  }

  public static @NotNull String getNameWithoutExtension(@NotNull String fileName) {
    // Cuts at the last dot, so "a.tar.gz" gives "a.tar", and a name without a dot is returned
    // whole.
    int lastIndex = fileName.lastIndexOf('.');
    if (lastIndex > -1) {
      return fileName.substring(0, lastIndex);
    }
    return fileName;
  }

  public static class NameSuggestionsManager {
    private final MultiMap<Integer,String> myNamesMap = new MultiMap<>();
    private final Set<String> myNamesSet = new HashSet<>(); // to avoid name duplications at different levels

    public void add(final String name, final int priority) {
      // The first add of a name wins, and later adds at another priority are ignored, so the name
      // keeps its first priority.
      if (myNamesSet.add(name)) {
        myNamesMap.putValue(priority, name);
      }
    }

    public void add(final List<String> names, final int priority) {
      for (String name : names) {
        add(name, priority);
      }
    }

    public List<String> getSuggestions() {
      Collection<Integer> prioritySet = myNamesMap.keySet();
      Integer[] priorities = prioritySet.toArray(new Integer[0]);
      // Priorities are sorted explicitly, so the output order does not depend on the key order of
      // the map.
      Arrays.sort(priorities);
      List<String> suggestedNames = new ArrayList<>();
      for (final int priority : priorities) {
        suggestedNames.addAll(myNamesMap.get(priority));
      }
      return suggestedNames;
    }
  }
}
