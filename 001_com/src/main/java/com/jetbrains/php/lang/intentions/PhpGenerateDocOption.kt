/*
 * PHPDoc generation choices returned by the fields panel's getDocOption.
 */
package com.jetbrains.php.lang.intentions

enum class PhpGenerateDocOption {
  NONE,
  WITHOUT_DECLARED_TYPE,
  ALWAYS
}
