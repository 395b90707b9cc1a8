// Stand-in for the platform's AbstractVariableData: a variable an extracted method takes as input (its name as written and as a parameter).
package com.intellij.refactoring.util;

public class AbstractVariableData {
  public String name;
  public String originalName;
  public boolean passAsParameter;
}
