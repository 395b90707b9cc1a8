// Stand-in for the platform's BlockWithParent: a block that knows the block it stands in.
package com.intellij.formatting.templateLanguages;

public interface BlockWithParent {
  BlockWithParent getParent();

  void setParent(BlockWithParent newParent);
}
