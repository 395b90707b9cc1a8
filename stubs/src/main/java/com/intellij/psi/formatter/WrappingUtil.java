// Stand-in for the platform's WrappingUtil: the wrap type of a code style wrapping option.
package com.intellij.psi.formatter;

import com.intellij.formatting.WrapType;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

public final class WrappingUtil {
  private WrappingUtil() {
  }

  public static WrapType getWrapType(int setting) {
    return switch (setting) {
      case CommonCodeStyleSettings.WRAP_ALWAYS -> WrapType.ALWAYS;
      case CommonCodeStyleSettings.WRAP_AS_NEEDED -> WrapType.NORMAL;
      case CommonCodeStyleSettings.DO_NOT_WRAP -> WrapType.NONE;
      default -> WrapType.CHOP_DOWN_IF_LONG;
    };
  }
}
