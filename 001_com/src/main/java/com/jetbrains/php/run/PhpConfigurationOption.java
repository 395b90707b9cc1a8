package com.jetbrains.php.run;

import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A php.ini setting given to PHP on its command line: {@code -dname=value}.
 */
public class PhpConfigurationOption {
  private static final String ZEND_EXTENSION = "zend_extension";

  private final String myName;
  private final String myValue;

  public PhpConfigurationOption(@NotNull String name, @NotNull Object value) {
    myName = name;
    // String.valueOf turns any value into text, and a null becomes "null".
    myValue = String.valueOf(value);
  }

  /** The option that loads the extension at that path as a Zend extension. */
  public static @NotNull PhpConfigurationOption createZendExtensionOption(@NotNull String extensionPath) {
    // For example, the path /x/ext.so gives -dzend_extension=/x/ext.so.
    return new PhpConfigurationOption(ZEND_EXTENSION, extensionPath);
  }

  /** The interpreter's stored options as command-line options, in a list the caller may add to. */
  public static @NotNull List<PhpConfigurationOption> convert(@NotNull List<? extends PhpConfigurationOptionData> options) {
    List<PhpConfigurationOption> result = new ArrayList<>();
    // The stored options keep their order.
    for (PhpConfigurationOptionData option : options) result.add(new PhpConfigurationOption(option.getName(), option.getValue()));
    return result;
  }

  public @NotNull String getText() {
    // Name and value form one unquoted argument; for example, memory_limit and 512M give
    // -dmemory_limit=512M.
    return "-d" + myName + "=" + myValue;
  }
}
