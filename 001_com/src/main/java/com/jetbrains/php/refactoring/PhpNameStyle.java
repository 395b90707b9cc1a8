package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * How names are made of words: camelCase or snake_case, with the first word decapitalized or not.
 */
public final class PhpNameStyle {
  public enum Style {
    CAMEL_CASE, SNAKE_CASE
  }

  /**
   * The only preset. Other styles come from withStyle, which keeps the decapitalize flag.
   */
  public static final PhpNameStyle DECAPITALIZE = new PhpNameStyle(true, Style.CAMEL_CASE);

  private final boolean myDecapitalize;
  private final Style myStyle;

  private PhpNameStyle(boolean decapitalize, @NotNull Style style) {
    myDecapitalize = decapitalize;
    myStyle = style;
  }

  public @NotNull PhpNameStyle withStyle(@NotNull Style style) {
    return new PhpNameStyle(myDecapitalize, style);
  }

  /**
   * The names made of the words' tails, longest first: the words get, User, Name give getUserName, userName and
   * name. Separators ("_", "-", spaces) among the words are dropped.
   */
  public @NotNull List<String> generateNames(@NotNull List<String> words) {
    List<String> parts = new ArrayList<>();
    for (String word : words) {
      // Words that do not start with a letter or digit are separators and are dropped.
      if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) parts.add(word);
    }
    List<String> names = new ArrayList<>();
    for (int start = 0; start < parts.size(); start++) {
      StringBuilder name = new StringBuilder();
      for (int i = start; i < parts.size(); i++) {
        String part = parts.get(i);
        boolean first = i == start;
        if (myStyle == Style.SNAKE_CASE) {
          if (!first) name.append('_');
          // In snake case every part is lowercased and joined with "_": get, User, Name give
          // get_user_name, user_name and name.
          name.append(StringUtil.toLowerCase(part));
        }
        else {
          // In camel case only the first part is decapitalized, and only with the flag; without it
          // the first part is capitalized too (GetUserName). No parts gives no names.
          name.append(first && myDecapitalize ? StringUtil.decapitalize(part) : StringUtil.capitalize(part));
        }
      }
      names.add(name.toString());
    }
    return names;
  }
}
