// Stand-in for the platform's ParameterInfoUtils: which argument of an argument list the caret is in.
package com.intellij.lang.parameterInfo;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

public final class ParameterInfoUtils {
  private ParameterInfoUtils() {
  }

  /** The index of the argument the offset is in: the number of the list's delimiters that end before it. */
  public static int getCurrentParameterIndex(ASTNode argList, int offset, IElementType delimiterType) {
    int index = 0;
    for (ASTNode child = argList.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getTextRange().getEndOffset() > offset) break;
      if (child.getElementType() == delimiterType) index++;
    }
    return index;
  }
}
