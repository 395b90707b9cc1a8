/*
 * Special class or variable names a completion item can carry, else UNDEFINED.
 */
package com.jetbrains.php.completion

enum class PhpSpecialClassName {
  PARENT,
  STATIC,
  SELF,
  THIS,
  UNDEFINED
}
