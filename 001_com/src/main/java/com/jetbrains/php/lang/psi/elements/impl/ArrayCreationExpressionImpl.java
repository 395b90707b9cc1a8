/*
 * PSI node for a PHP array literal in either bracket or keyword form. `children()` walks the
 * sibling chain after the first child and keeps only `PhpPsiElement` nodes. `getHashElements`
 * narrows that to key/value entries, and `getParameters`, `getParameter` and `values` all build on
 * it. Nothing is cached, so each call walks the tree again.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayCreationExpressionImpl extends PhpLanguageConstructImpl implements ArrayCreationExpression {

  public ArrayCreationExpressionImpl(final ASTNode astNode) {
    super(astNode);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpArrayCreationExpression(this);
  }

  @Override
  public boolean isShortSyntax() {
    final PsiElement first = getFirstChild();
    // Short syntax means the literal starts with `[`; otherwise the first child is treated as the
    // keyword that `getNameNode` returns.
    return first != null && PhpPsiUtil.isOfType(first, PhpTokenTypes.chLBRACKET);
  }

  @NotNull
  @Override
  public FluentIterable<ArrayHashElement> getHashElements() {
    return children(this).filter(ArrayHashElement.class);
  }

  @NotNull
  public static FluentIterable<PhpPsiElement> children(@NotNull ArrayCreationExpression expression) {
    return new FluentIterable<PsiElement>() {
      @Override
      public Iterator<PsiElement> iterator() {
        // A one-slot array acts as a mutable cursor the anonymous iterator can update; each
        // `iterator()` call gets its own slot, so iterations are independent.
        final PsiElement[] child = { expression.getFirstChild() };
        if (child[0] == null) {
          return Collections.emptyIterator();
        }
        else {
          return new AbstractIterator<PsiElement>() {
            @Override
            protected PsiElement computeNext() {
              // The cursor advances before returning, so the first child (the keyword or the
              // opening bracket) is never yielded.
              child[0] = child[0].getNextSibling();
              if (child[0] == null) {
                endOfData();
              }
              return child[0];
            }
          };
        }
      }
    }.filter(PhpPsiElement.class);
  }

  @NotNull
  @Override
  public PhpType getType() {
    return super.getType();
  }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    // In bracket form there is no keyword, so there is no name node.
    return !isShortSyntax() ? getNode().getFirstChildNode() : null;
  }

  public static boolean isUnpackedArrayArgument(@Nullable PsiElement value) {
    // True when the value starts with the variadic operator, as in `...$a`.
    return value != null && PhpPsiUtil.isOfType(value.getFirstChild(), PhpTokenTypes.opVARIADIC);
  }

  @NotNull
  @Override
  public PsiElement[] getParameters() {
    return getHashElements().toArray(ArrayHashElement.class);
  }

  @Nullable
  @Override
  public PsiElement getParameter(final int i) {
    // Walks forward i steps; a negative or past-the-end index gives null, e.g. i=2 with three
    // entries skips two and returns the third.
    if (i < 0) {
      return null;
    }
    Iterator<ArrayHashElement> children = getHashElements().iterator();
    for (int j = 0; j < i; ++j) {
      if (!children.hasNext()) {
        return null;
      }
      children.next();
    }
    return children.hasNext() ? children.next() : null;
  }

  @NotNull
  public Stream<? extends PhpPsiElement> values() {
    // Hash entries map to their value, and other children map to their first PSI child; either can
    // yield null.
    return children(this).stream().map(e -> e instanceof ArrayHashElement ? ((ArrayHashElement)e).getValue() : e.getFirstPsiChild());
  }
}
