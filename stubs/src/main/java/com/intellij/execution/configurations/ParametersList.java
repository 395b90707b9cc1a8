// Stand-in for the platform's ParametersList: the arguments of a command line, in order.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  /**
   * Splits a command line's text into its arguments: whitespace separates them, except inside double quotes, which are
   * dropped; a backslash keeps a following quote as it is.
   */
  public static String @NotNull [] parse(@NotNull String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c == '\\' && i + 1 < string.length() && string.charAt(i + 1) == '"') {
        current.append('"');
        hasToken = true;
        i++;
      }
      else if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) result.add(current.toString());
        current.setLength(0);
        hasToken = false;
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) result.add(current.toString());
    return result.toArray(new String[0]);
  }

  public void add(@NotNull String parameter) {
    myParameters.add(parameter);
  }

  public void addAll(String @NotNull ... parameters) {
    Collections.addAll(myParameters, parameters);
  }

  public void addAll(@NotNull Collection<String> parameters) {
    myParameters.addAll(parameters);
  }

  @NotNull
  public String get(int index) {
    return getList().get(index);
  }

  @NotNull
  public List<String> getList() {
    return Collections.unmodifiableList(myParameters);
  }

  public String @NotNull [] getArray() {
    return myParameters.toArray(new String[0]);
  }

  @NotNull
  public String getParametersString() {
    // Plain spaces, no quoting, in this stub; the platform's ParametersList quotes parameters
    // holding spaces.
    return String.join(" ", myParameters);
  }

  @Override
  public String toString() {
    return myParameters.toString();
  }
}
