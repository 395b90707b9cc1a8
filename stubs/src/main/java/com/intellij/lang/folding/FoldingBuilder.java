// Stand-in for the platform's FoldingBuilder (extension "com.intellij.lang.foldingBuilder", by language): the regions of
// a file's tree that the editor may fold, each with the text shown while folded.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;

public interface FoldingBuilder {
  FoldingDescriptor[] buildFoldRegions(ASTNode node, Document document);

  String getPlaceholderText(ASTNode node);

  boolean isCollapsedByDefault(ASTNode node);
}
