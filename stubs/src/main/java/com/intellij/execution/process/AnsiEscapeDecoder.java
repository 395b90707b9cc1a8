// Stand-in for the platform's AnsiEscapeDecoder: splits process output at its ANSI colour sequences (ESC [ codes m) and hands each
// piece on with the attributes in force: the output type itself for plain text, else a key named after the output type and codes.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class AnsiEscapeDecoder {
  private static final Pattern SGR = Pattern.compile("\u001B\\[([0-9;]*)m");
  private static final Map<String, Key<Object>> ourKeys = new ConcurrentHashMap<>();
  private String myCodes = "";

  public interface ColoredTextAcceptor {
    void coloredTextAvailable(@NotNull String text, @NotNull Key attributes);
  }

  public void escapeText(@NotNull String text, @NotNull Key outputType, @NotNull ColoredTextAcceptor acceptor) {
    Matcher matcher = SGR.matcher(text);
    int start = 0;
    while (matcher.find()) {
      if (matcher.start() > start) acceptor.coloredTextAvailable(text.substring(start, matcher.start()), attributes(outputType));
      String codes = matcher.group(1);
      myCodes = codes.isEmpty() || codes.equals("0") ? "" : codes;
      start = matcher.end();
    }
    if (start < text.length()) acceptor.coloredTextAvailable(text.substring(start), attributes(outputType));
  }

  private Key attributes(Key outputType) {
    if (myCodes.isEmpty()) return outputType;
    String name = outputType + ";" + myCodes;
    return ourKeys.computeIfAbsent(name, Key::create);
  }
}
