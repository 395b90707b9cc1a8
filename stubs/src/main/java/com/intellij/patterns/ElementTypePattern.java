// Stand-in for the platform's ElementTypePattern: a pattern of node types.
package com.intellij.patterns;

import com.intellij.psi.tree.IElementType;

public class ElementTypePattern extends ObjectPattern<IElementType, ElementTypePattern> {
  public ElementTypePattern() {
    super(IElementType.class);
  }
}
