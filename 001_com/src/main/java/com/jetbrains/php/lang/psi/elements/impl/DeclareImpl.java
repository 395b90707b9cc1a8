/*
 * Offers static helpers that walk the declare node's direct children, keep those of type
 * DECLARE_DIRECTIVE and read the IDENTIFIER token of each. One helper collects those names; the
 * other returns the first directive named strict_types.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.Declare;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A declare statement: declare(strict_types=1), declare(ticks=1) ...
 */
public class DeclareImpl extends StatementImpl implements Declare {
  public DeclareImpl(ASTNode node) {
    super(node);
  }

  /** The name of each directive of the statement (ticks, encoding, strict_types ...), in order. */
  public static @NotNull List<PsiElement> getDirectivesNames(@NotNull Declare declare) {
    List<PsiElement> names = new ArrayList<>();
    ASTNode node = declare.getNode();
    // Both helpers treat a declare without a tree node as having no directives.
    if (node == null) return names;
    for (ASTNode directive : node.getChildren(null)) {
      if (directive.getElementType() != PhpElementTypes.DECLARE_DIRECTIVE) continue;
      // A directive with no identifier is skipped, so the list can be shorter than the number of
      // directives.
      ASTNode name = directive.findChildByType(PhpTokenTypes.IDENTIFIER);
      if (name != null) names.add(name.getPsi());
    }
    return names;
  }

  /** The strict_types=... directive of the statement, null when it has none. */
  public static @Nullable PsiElement getStrictTypesDirective(@NotNull Declare declare) {
    ASTNode node = declare.getNode();
    if (node == null) return null;
    for (ASTNode directive : node.getChildren(null)) {
      if (directive.getElementType() != PhpElementTypes.DECLARE_DIRECTIVE) continue;
      ASTNode name = directive.findChildByType(PhpTokenTypes.IDENTIFIER);
      // Compared ignoring case, so "STRICT_TYPES" also matches; the whole directive is returned,
      // not its name token.
      if (name != null && "strict_types".equalsIgnoreCase(name.getText())) return directive.getPsi();
    }
    return null;
  }
}
