// Stand-in for the platform's WrapType: when a wrap breaks the line before its block.
package com.intellij.formatting;

public enum WrapType {
  /** Always. */
  ALWAYS,
  /** When the block goes past the right margin. */
  NORMAL,
  /** Never. */
  NONE,
  /** Every block of the wrap, once one of them goes past the right margin. */
  CHOP_DOWN_IF_LONG
}
