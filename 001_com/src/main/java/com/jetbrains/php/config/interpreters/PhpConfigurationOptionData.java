/*
 * Holds one php.ini option as a name and value pair, serialized as an option element with name and
 * value attributes, and compared by both parts.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;
import java.util.function.Function;

/**
 * A php.ini setting an interpreter is started with (its name and value), as the interpreter's settings keep it.
 */
@Tag("option")
public class PhpConfigurationOptionData {
  /**
   * Builds a separate object with the same name and value, so a copy can be edited without
   * touching the original.
   */
  public static final Function<PhpConfigurationOptionData, PhpConfigurationOptionData> CLONE_FUNCTION =
    option -> new PhpConfigurationOptionData(option.getName(), option.getValue());

  /**
   * Both fields start as empty text, and the setters turn null into empty text, which equals and
   * hashCode rely on.
   */
  private String myName = "";
  private String myValue = "";

  public PhpConfigurationOptionData() {
  }

  public PhpConfigurationOptionData(@NotNull String name, @NotNull String value) {
    myName = name;
    myValue = value;
  }

  @Attribute("name")
  public @NotNull String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name == null ? "" : name;
  }

  @Attribute("value")
  public @NotNull String getValue() {
    return myValue;
  }

  public void setValue(String value) {
    myValue = value == null ? "" : value;
  }

  @Override
  public boolean equals(Object o) {
    // Equal only when both parts match: for example, memory_limit with 1G differs from
    // memory_limit with 2G.
    return o instanceof PhpConfigurationOptionData other && myName.equals(other.myName) && myValue.equals(other.myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myValue);
  }
}
