package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.smarty.lang.SmartyElementType;

import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A node type of the Smarty tree that makes its own PSI element (see SmartyParserDefinition.createElement).
 */
public class SmartyCompositeElementType extends SmartyElementType {
  private final Function<ASTNode, ? extends PsiElement> myFactory;

  public SmartyCompositeElementType(@NotNull @NonNls String debugName, @NotNull Function<ASTNode, ? extends PsiElement> factory) {
    super(debugName);
    myFactory = factory;
  }

  /** A plain Smarty element of this type. */
  public SmartyCompositeElementType(@NotNull @NonNls String debugName) {
    // Without a factory, nodes of this type become a plain SmartyCompositeElement.
    this(debugName, SmartyCompositeElement::new);
  }

  /**
   * The factory alone decides the PSI class, e.g. a SmartyTag for a TAG node.
   */
  @NotNull
  public PsiElement createPsiElement(@NotNull ASTNode node) {
    return myFactory.apply(node);
  }
}
