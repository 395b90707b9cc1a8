// Stand-in for the platform's ParameterInfo: one parameter of a changed signature and the index it had before (NEW_PARAMETER: added).
package com.intellij.refactoring.changeSignature;

public interface ParameterInfo {
  int NEW_PARAMETER = -1;

  String getName();

  int getOldIndex();

  /** Whether the parameter is added by the change. */
  default boolean isNew() {
    return getOldIndex() == NEW_PARAMETER;
  }

  String getDefaultValue();

  void setName(String name);

  String getTypeText();

  boolean isUseAnySingleVariable();

  void setUseAnySingleVariable(boolean useAnySingleVariable);
}
