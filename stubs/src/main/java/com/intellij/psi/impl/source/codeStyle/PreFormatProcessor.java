// Stand-in for the platform's PreFormatProcessor: a step run before the formatter over a range of a tree; it may
// change the tree and answers the range that now stands for the given one.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;

public interface PreFormatProcessor {
  ExtensionPointName<PreFormatProcessor> EP_NAME = ExtensionPointName.create("com.intellij.preFormatProcessor");

  TextRange process(ASTNode element, TextRange range);

  /** Whether the step only ever changes whitespace. */
  default boolean changesWhitespacesOnly() {
    return false;
  }
}
