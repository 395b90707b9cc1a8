package com.jetbrains.php.phpunit.coverage;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * What runs PHP code under phpdbg (the PHPDBG coverage engine): the phpdbg executable that stands beside the interpreter's
 * PHP executable.
 */
public final class PhpDbgCommandSettingsBuilder {
  private PhpDbgCommandSettingsBuilder() {
  }

  /** The phpdbg beside the interpreter's executable (php8.2 beside phpdbg8.2, php beside phpdbg); fails when there is none. */
  public static @NotNull String findPhpDbg(@NotNull PhpInterpreter interpreter) throws ExecutionException {
    String home = interpreter.getPathToPhpExecutable();
    // Without a path there is no directory to look in, so this fails before any file is built.
    if (StringUtil.isEmpty(home)) throw new ExecutionException("phpdbg is not found: the interpreter has no executable");
    File php = new File(home);
    // Only a leading "php" is replaced: "php8.2" gives "phpdbg8.2", and "php" gives "phpdbg".
    String phpdbgName = php.getName().replaceFirst("^php", "phpdbg");
    // The name with the interpreter's suffix is tried first, then plain phpdbg.
    for (String name : new String[]{phpdbgName, "phpdbg"}) {
      File phpdbg = new File(php.getParentFile(), name);
      if (phpdbg.isFile() && phpdbg.canExecute()) return phpdbg.getPath();
    }
    throw new ExecutionException("phpdbg is not found beside " + home);
  }
}
