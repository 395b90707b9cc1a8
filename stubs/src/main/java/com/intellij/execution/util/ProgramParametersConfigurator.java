// Stand-in for the platform's ProgramParametersConfigurator: a run configuration's parameters string split into
// arguments (with quoting), and the error of a configuration that cannot be prepared.
package com.intellij.execution.util;

import java.util.ArrayList;
import java.util.List;

public class ProgramParametersConfigurator {
  /** Splits the string at spaces outside quotes; the quotes are dropped. Macros are not expanded here: none is known. */
  public static List<String> expandMacrosAndParseParameters(String parametersString) {
    List<String> result = new ArrayList<>();
    if (parametersString == null) return result;
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < parametersString.length(); i++) {
      char c = parametersString.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) result.add(current.toString());
        current.setLength(0);
        hasToken = false;
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) result.add(current.toString());
    return result;
  }

  public static class ParametersConfiguratorException extends RuntimeException {
    public ParametersConfiguratorException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
