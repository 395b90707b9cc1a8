// Stand-in for the platform's ParametersList: the arguments of a command line, in order.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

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
  public List<String> getList() {
    return Collections.unmodifiableList(myParameters);
  }

  public String @NotNull [] getArray() {
    return myParameters.toArray(new String[0]);
  }

  @NotNull
  public String getParametersString() {
    return String.join(" ", myParameters);
  }

  @Override
  public String toString() {
    return myParameters.toString();
  }
}
