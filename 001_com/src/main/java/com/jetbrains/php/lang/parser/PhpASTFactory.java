/*
 * Makes PhpDoc tokens into PhpDoc-specific leaf elements while parsing, and leaves every other
 * token type to the platform's default leaf creation.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTFactory;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocTokenImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpASTFactory extends ASTFactory {

  @Override
  public @Nullable LeafElement createLeaf(final @NotNull IElementType type, final @NotNull CharSequence text) {
    // Only PhpDoc element types get PhpDocTokenImpl leaves; any other type falls through to
    // super.createLeaf.
    if (type instanceof PhpDocElementType) {
      return new PhpDocTokenImpl(type, text);
    }

    return super.createLeaf(type, text);
  }
}
