package com.jetbrains.php.config.phpInfo;

/**
 * Which engine an interpreter binary is, as its phpinfo tells: PHP itself or HHVM.
 */
public enum PhpBinaryType {
  /**
   * Only these two engines are told apart.
   */
  PHP, HHVM
}
