// Stand-in for the platform's SpacingStrategy: the spacing between two neighbouring blocks.
package com.intellij.webcore.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;

public interface SpacingStrategy {
  Spacing getSpacing(Block child1, Block child2);
}
