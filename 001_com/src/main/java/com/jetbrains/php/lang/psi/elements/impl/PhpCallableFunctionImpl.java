/*
 * Reference to a function used as a callable, whose own type is always \Closure. Name reading
 * handles string-literal and exit forms. Global resolution, FQN computation and reference checks
 * delegate to static helpers of FunctionReferenceImpl.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCallableFunctionImpl extends PhpReferenceImpl implements PhpCallableFunction {

  /**
   * Shared immutable signature naming the \Closure class, returned for every instance.
   */
  static final List<String> SIGNATURE_PARTS = Collections.singletonList(PhpTypeSignatureKey.CLASS.sign("\\Closure"));

  public PhpCallableFunctionImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpCallableFunction(this);
  }

  @Override
  public @Nullable String getName() {
    // The name is the contents when the first child is a string literal, and the keyword text when
    // it is the exit token. Otherwise the inherited name lookup is used.
    PsiElement nameNode = getFirstChild();

    if (nameNode instanceof StringLiteralExpression) {
      return ((StringLiteralExpression) nameNode).getContents();
    }

    if (PhpPsiUtil.isOfType(nameNode, PhpTokenTypes.tsEXIT)) {
      return nameNode.getText();
    }

    return super.getName();
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    // An identifier child takes precedence over the exit token; if neither exists, the result is
    // null.
    ASTNode nameNode = getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    if (nameNode != null) {
      return nameNode;
    }

    // "exit"
    return getNode().findChildByType(PhpTokenTypes.tsEXIT);
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean b) {
    return FunctionReferenceImpl.resolveGlobal(this);
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    return SIGNATURE_PARTS;
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    // The local type is \Closure regardless of which function is targeted.
    return PhpType.CLOSURE;
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    Set<PhpNamedElement> results = new HashSet<>();

    // A null or empty name means the callee is an expression rather than a name. Its parentheses
    // are stripped, and if it reduces to a variable, the closures assigned to that variable are
    // collected. A named reference instead collects local function definitions.
    if (StringUtil.isEmpty(getName())) {
      // resolve the callee variable to the closures assigned to it
      com.jetbrains.php.lang.psi.elements.PhpPsiElement callee = getFirstPsiChild();
      callee = FunctionReferenceImpl.unparenthesize(callee);
      callee = FunctionReferenceImpl.getReference(callee);
      if ((callee instanceof Variable)) {
        FunctionReferenceImpl.addAssignedClosures((Variable) callee, results);
      }
    }
    else {
      FunctionReferenceImpl.addLocalDefinitions(this, results);
    }
    return results;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return FunctionReferenceImpl.isReferenceTo(this, element);
  }

  @Override
  public @Nullable String getFQN() {
    return FunctionReferenceImpl.getFunctionReferenceFqn(this);
  }
}
