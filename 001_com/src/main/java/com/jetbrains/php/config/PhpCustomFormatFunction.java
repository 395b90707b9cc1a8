package com.jetbrains.php.config;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A function or method that takes a printf-style format string, and the (zero-based) position of that argument. The
 * function is named by its FQN: {@code \ns\name} for a function, {@code \ns\Class.name} for a method.
 */
@Tag("format_function")
public final class PhpCustomFormatFunction {
  /**
   * Empty only in an instance made by the no-argument constructor, until the serializer fills it
   * in.
   */
  private String myFunctionFqn = "";
  private int myFormatParameterIndex;

  /**
   * Used when the setting is read back from XML.
   */
  public PhpCustomFormatFunction() {
  }

  public PhpCustomFormatFunction(@NotNull String functionFqn, int formatParameterIndex) {
    myFunctionFqn = functionFqn;
    myFormatParameterIndex = formatParameterIndex;
  }

  @Attribute("fqn")
  public @NotNull String getFunctionFqn() {
    return myFunctionFqn;
  }

  public void setFunctionFqn(@NotNull String functionFqn) {
    myFunctionFqn = functionFqn;
  }

  @Attribute("format_parameter_index")
  public int getFormatParameterIndex() {
    return myFormatParameterIndex;
  }

  public void setFormatParameterIndex(int formatParameterIndex) {
    myFormatParameterIndex = formatParameterIndex;
  }

  /**
   * The first dot separates the class from the method. A function FQN has no dot, because PHP
   * names cannot contain one.
   */
  public boolean isMethod() {
    return myFunctionFqn.indexOf('.') >= 0;
  }

  /** The FQN of the class (or the function) without the member name. */
  private @NotNull String getOwnerFqn() {
    int dot = myFunctionFqn.indexOf('.');
    // e.g. "\ns\Class.fmt" gives "\ns\Class"; "\ns\fmt" stays as it is.
    return dot < 0 ? myFunctionFqn : myFunctionFqn.substring(0, dot);
  }

  /** The namespace, with its ending backslash ({@code \} for the global one). */
  public @NotNull String getNamespaceName() {
    String owner = getOwnerFqn();
    // e.g. "\ns\Class.fmt" gives "\ns\" and "\sprintf" gives "\". A name with no backslash gives
    // "".
    return owner.substring(0, owner.lastIndexOf('\\') + 1);
  }

  public @Nullable String getClassName() {
    if (!isMethod()) return null;
    String owner = getOwnerFqn();
    // e.g. "\ns\Class.fmt" gives "Class".
    return owner.substring(owner.lastIndexOf('\\') + 1);
  }

  public @NotNull String getFunctionName() {
    int dot = myFunctionFqn.indexOf('.');
    // e.g. "\ns\Class.fmt" gives "fmt" and "\ns\fmt" gives "fmt".
    return dot >= 0 ? myFunctionFqn.substring(dot + 1) : myFunctionFqn.substring(myFunctionFqn.lastIndexOf('\\') + 1);
  }

  @Override
  public boolean equals(Object o) {
    // The index is part of equality, so the same function with two different indexes gives two
    // distinct entries.
    return o instanceof PhpCustomFormatFunction other && myFunctionFqn.equals(other.myFunctionFqn) &&
           myFormatParameterIndex == other.myFormatParameterIndex;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFunctionFqn, myFormatParameterIndex);
  }
}
