// Stand-in for the platform's CodeEditUtil: marks a node that an edit inserted as one to be reformatted by the
// postponed formatting of the change (the mark is kept on the node; this host runs no postponed formatting).
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Key;

public final class CodeEditUtil {
  private static final Key<Boolean> REFORMAT_KEY = Key.create("REFORMAT BEFORE THIS ELEMENT");

  private CodeEditUtil() {
  }

  public static void markToReformat(ASTNode node, boolean value) {
    node.putUserData(REFORMAT_KEY, value ? Boolean.TRUE : null);
  }
}
