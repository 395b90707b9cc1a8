// Stand-in for the platform's ParameterInfoUIContextEx: an item's line whose text goes through an escape function
// before it is shown.
package com.intellij.lang.parameterInfo;

import java.util.function.Function;

public interface ParameterInfoUIContextEx extends ParameterInfoUIContext {
  void setEscapeFunction(Function<? super String, String> escapeFunction);
}
