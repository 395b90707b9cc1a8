package com.jetbrains.php.debug.common;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The variables a stack frame of the suspended script has defined, as loaded so far; completion in
 * debugger expressions offers them with their runtime types.
 */
public class PhpDebugRuntimeEnvironment {
  private final Map<String, PhpRuntimeVariable> myVariables = new LinkedHashMap<>();

  public synchronized void registerVariable(@NotNull PhpRuntimeVariable variable) {
    // Keyed by presentable name. A second variable with the same name replaces the first but keeps
    // the first one's place in the order.
    myVariables.put(variable.getPresentableName(), variable);
  }

  @NotNull
  public synchronized Collection<PhpRuntimeVariable> getDefinedVariables() {
    // A view backed by the map, so it also shows variables registered after it was obtained.
    return myVariables.values();
  }

  /**
   * The runtime type of the variable with this name (without "$"); empty when it is not known.
   */
  @NotNull
  public synchronized PhpType getType(@NotNull String name) {
    PhpRuntimeVariable variable = myVariables.get(name);
    // Never null: an unknown name gives PhpType.EMPTY.
    return variable != null ? variable.getType() : PhpType.EMPTY;
  }
}
