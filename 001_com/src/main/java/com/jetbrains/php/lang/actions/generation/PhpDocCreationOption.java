package com.jetbrains.php.lang.actions.generation;

/**
 * What PHPDoc a generated overriding or implementing method gets: none, an {@inheritDoc} comment, a copy of the
 * original's doc comment (always, or only for abstract methods), or the doc block the generator makes (DEFAULT).
 */
public enum PhpDocCreationOption {
  /**
   * Choices are saved by name(), so renaming a constant drops them.
   */
  NONE,
  INHERIT,
  COPY_IF_ABSTRACT,
  COPY_ALWAYS,
  DEFAULT
}
