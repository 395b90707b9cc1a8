package com.jetbrains.php.completion;

/** What a PHP completion variant stands for; the completion features tell the variants apart by it. */
public enum PhpLookupElementType {
  /**
   * CLASS_CONSTANT and CONSTANT are separate, so class members and global constants are told
   * apart.
   */
  CLASS, CLASS_CONSTANT, CONSTANT, FIELD, FUNCTION, METHOD, VARIABLE, PARAMETER, USE, NAMESPACE, KEYWORD, PHP_OTHER, OTHER
}
