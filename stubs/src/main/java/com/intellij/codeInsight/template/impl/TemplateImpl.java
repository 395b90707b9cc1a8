// Stand-in for the platform's TemplateImpl: a live template read from its text, where $NAME$ is a variable and $$ a dollar.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;

public class TemplateImpl extends Template {
  private final String myKey;
  private final String myString;
  private final String myGroupName;
  private String myDescription;
  private boolean myDeactivated;

  public TemplateImpl(String key, String string, String group) {
    myKey = key;
    myString = string;
    myGroupName = group;
    StringBuilder text = new StringBuilder();
    int i = 0;
    while (i < string.length()) {
      int end = string.charAt(i) == '$' ? string.indexOf('$', i + 1) : -1;
      if (end == i + 1) {
        text.append('$');
        i = end + 1;
      }
      else if (end > i && isIdentifier(string.substring(i + 1, end))) {
        if (text.length() > 0) addTextSegment(text.toString());
        text.setLength(0);
        addVariableSegment(string.substring(i + 1, end));
        i = end + 1;
      }
      else {
        text.append(string.charAt(i++));
      }
    }
    if (text.length() > 0) addTextSegment(text.toString());
  }

  private static boolean isIdentifier(String name) {
    if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) return false;
    return name.chars().allMatch(Character::isJavaIdentifierPart);
  }

  @Override
  public String getKey() {
    return myKey;
  }

  public String getString() {
    return myString;
  }

  public String getGroupName() {
    return myGroupName;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  /** Whether the user (or a plug-in) switched the template off. */
  public boolean isDeactivated() {
    return myDeactivated;
  }

  public void setDeactivated(boolean deactivated) {
    myDeactivated = deactivated;
  }
}
