// Stand-in for the platform's ConsoleViewContentType: the kind of text printed to a console (output, error, system, input).
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class ConsoleViewContentType {
  /**
   * The built-in types here carry no attributes key, so getAttributesKey gives null for them; in
   * the platform each has its own colours key.
   */
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");
  public static final ConsoleViewContentType LOG_WARNING_OUTPUT = new ConsoleViewContentType("LOG_WARNING_OUTPUT");

  public static final TextAttributesKey SYSTEM_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_SYSTEM_OUTPUT");
  public static final TextAttributesKey ERROR_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_ERROR_OUTPUT");

  private static final Map<Key<?>, ConsoleViewContentType> ourRegisteredTypes = new ConcurrentHashMap<>();

  private final String myName;
  private final TextAttributesKey myAttributesKey;

  public ConsoleViewContentType(@NotNull String name) {
    this(name, null);
  }

  public ConsoleViewContentType(@NotNull String name, TextAttributesKey attributesKey) {
    myName = name;
    myAttributesKey = attributesKey;
  }

  public TextAttributesKey getAttributesKey() {
    return myAttributesKey;
  }

  /** Output of this key is shown in a type of its own, with these colours. */
  public static ConsoleViewContentType registerNewConsoleViewType(@NotNull Key<?> key, @NotNull TextAttributesKey attributesKey) {
    ConsoleViewContentType type = new ConsoleViewContentType(key.toString(), attributesKey);
    ourRegisteredTypes.put(key, type);
    return type;
  }

  @NotNull
  public static ConsoleViewContentType getConsoleViewType(@NotNull Key<?> processOutputType) {
    ConsoleViewContentType registered = ourRegisteredTypes.get(processOutputType);
    if (registered != null) return registered;
    if (processOutputType == ProcessOutputTypes.STDERR) return ERROR_OUTPUT;
    if (processOutputType == ProcessOutputTypes.SYSTEM) return SYSTEM_OUTPUT;
    return NORMAL_OUTPUT;
  }

  @Override
  public String toString() {
    return myName;
  }
}
