// Stand-in for the platform's TemplateGroup: the live templates of one group, under the group's name.
package com.intellij.codeInsight.template.impl;

import java.util.ArrayList;
import java.util.List;

public class TemplateGroup {
  private final String myName;
  private final List<TemplateImpl> myElements = new ArrayList<>();

  public TemplateGroup(String name) {
    myName = name;
  }

  public String getDisplayName() {
    return myName;
  }

  public List<TemplateImpl> getElements() {
    return myElements;
  }
}
