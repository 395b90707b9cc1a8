package com.jetbrains.php.debug;

import com.jetbrains.php.config.interpreters.PhpInterpreter;

import org.jetbrains.annotations.Nullable;

/**
 * Finds why debugging with an interpreter would likely fail (no debugger extension, a wrong
 * setting), before the session starts.
 */
public abstract class PhpDebugErrorDetector {
  @Nullable
  public abstract PhpDebuggerError detectPotentialError(@Nullable PhpInterpreter interpreter);
}
