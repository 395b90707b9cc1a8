package com.jetbrains.php.run;

import com.intellij.util.xmlb.annotations.Attribute;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The interpreter a run configuration uses, by name (none: the project's interpreter). Stored as the
 * "interpreter_name" attribute.
 */
public class PhpInterpreterSettings {
  /**
   * Null means no interpreter is named. Null and an empty name are different values here.
   */
  private String myInterpreterName;

  @Attribute("interpreter_name")
  @Nullable
  public String getInterpreterName() {
    return myInterpreterName;
  }

  public void setInterpreterName(@Nullable String interpreterName) {
    myInterpreterName = interpreterName;
  }

  /**
   * Two settings are equal when they name the same interpreter, and null equals null. hashCode
   * uses the same one field.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof PhpInterpreterSettings && Objects.equals(myInterpreterName, ((PhpInterpreterSettings)o).myInterpreterName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myInterpreterName);
  }
}
