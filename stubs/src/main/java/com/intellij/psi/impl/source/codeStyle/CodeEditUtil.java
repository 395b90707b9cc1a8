// Stand-in for the platform's CodeEditUtil: marks a node that an edit inserted as one to be reformatted by the
// postponed formatting of the change (PostprocessReformattingAspect lays it out, with the whitespace before it).
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Key;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;

public final class CodeEditUtil {
  private static final Key<Boolean> REFORMAT_KEY = Key.create("REFORMAT BEFORE THIS ELEMENT");

  private CodeEditUtil() {
  }

  public static void markToReformat(ASTNode node, boolean value) {
    node.putUserData(REFORMAT_KEY, value ? Boolean.TRUE : null);
    PostprocessReformattingAspect.getInstance(null).markToReformat(node, value);
  }
}
