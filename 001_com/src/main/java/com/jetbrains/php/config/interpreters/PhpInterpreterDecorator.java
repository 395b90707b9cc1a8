package com.jetbrains.php.config.interpreters;

/**
 * Marks how an interpreter is shown in the interpreter lists (a local one, or a remote one of some kind).
 */
public interface PhpInterpreterDecorator {
}
