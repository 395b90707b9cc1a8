package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

/** Introduce variable (and parameter): besides the name and occurrences, how a part of a string gets the variable. */
public interface PhpIntroduceVariableSettings extends PhpIntroduceBaseSettings {
  /** Whether the variable is embedded in the string ("a $name b") rather than concatenated ('a ' . $name . ' b'). */
  boolean isEmbedVariable();
}
