/*
 * Exposes an optional PHP interpreter; the default returns null, meaning none.
 */
package com.jetbrains.php.run;

import com.jetbrains.php.config.interpreters.PhpInterpreter;

import org.jetbrains.annotations.Nullable;

public interface RunConfigurationInterpreterProvider {
  @Nullable
  default PhpInterpreter getInterpreter() { return null; }
}
