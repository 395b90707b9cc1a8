package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.stubs.PhpEnumCaseStub;
import com.jetbrains.php.lang.psi.stubs.PhpStubBasedPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A case of an enum: {@code case Name;} or, in a backed enum, {@code case Name = value;}. Its FQN is
 * the enum's FQN, a dot and the case name, as for a class constant.
 */
public class PhpEnumCaseImpl extends PhpNamedElementImpl<PhpEnumCaseStub> implements PhpEnumCase, PhpStubBasedPsiElement<PhpEnumCaseStub> {
  /**
   * A shared empty array for callers that have no cases to return.
   */
  public static final PhpEnumCase[] EMPTY_ENUM_ARRAY = new PhpEnumCase[0];

  public PhpEnumCaseImpl(ASTNode node) {
    super(node);
  }

  public PhpEnumCaseImpl(PhpEnumCaseStub stub) {
    super(stub, PhpStubElementTypes.ENUM_CASE);
  }

  @Override
  public @Nullable PhpClass getContainingClass() {
    // Works from the stub when one is loaded, so the file need not be parsed for this.
    return getStubOrPsiParentOfType(PhpClass.class);
  }

  /** A case is reached through its enum like a public constant. */
  @Override
  public @NotNull PhpModifier getModifier() {
    return PhpModifier.PUBLIC_IMPLEMENTED_STATIC;
  }

  @Override
  public @NotNull String getFQN() {
    PhpClass aClass = getContainingClass();
    // For case Hearts of an enum whose FQN is "\A\Suit", the result is "\A\Suit.Hearts". Outside a
    // class the result is "".
    return aClass != null ? aClass.getFQN() + "." + getName() : "";
  }

  /** A case name is written like a class constant's name, so the new name node comes from a self::NAME reference. */
  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // When the name node is missing or the name is unchanged, nothing is replaced.
    if (nameNode != null && !name.equals(getName())) {
      // The class constant reference is built only to take its name node.
      ASTNode newNameNode = PhpPsiElementFactory.createClassConstantReferenceUsingSelf(getProject(), name).getNameNode();
      // If the factory gives no name node, the old name stays and no error is raised.
      if (newNameNode != null) nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  /** The backing value after '=', or null for a case of a pure enum. */
  @Override
  public @Nullable PhpExpression getExpression() {
    return PsiTreeUtil.getChildOfType(this, PhpExpression.class);
  }

  @Override
  public @Nullable PhpDefaultValueDescriptor getDefaultValueDescriptor() {
    PhpEnumCaseStub stub = getGreenStub();
    // A loaded stub already holds the descriptor, so the tree is not read for it.
    if (stub != null) return stub.getDefaultValueDescriptor();
    PhpExpression value = getExpression();
    if (value == null) return null;
    // String values keep their contents and quote style so they can be matched against other
    // literals.
    if (value instanceof StringLiteralExpression literal) {
      return new PhpStringDefaultValueDescriptor(literal.getContents(), literal.isSingleQuote());
    }
    String text = value.getText();
    // Integer literals in decimal, hex, binary or octal form, with an optional "-" and "_"
    // separators, become int descriptors; "-0x1F" and "1_000" are examples. Text such as "1.5" or
    // "1 << 2" becomes an unknown descriptor.
    return text.matches("-?(0[xX][0-9a-fA-F_]+|0[bB][01_]+|0[oO][0-7_]+|[0-9][0-9_]*)") ? new PhpIntDefaultValueDescriptor(text) : new PhpUnknownDefaultValueDescriptor(text);
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    return getAttributesStubAware(this);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpEnumCase(this);
  }

  /** An int backing value, as written. */
  public record PhpIntDefaultValueDescriptor(@NotNull String value) implements PhpDefaultValueDescriptor {
    @Override
    public @NotNull String getValue() {
      return value;
    }

    @Override
    public @NotNull MatchResult match(@NotNull PsiElement expression) {
      if (expression instanceof StringLiteralExpression) return MatchResult.NOT_MATCHING;
      // Text is compared exactly, so "0x10" does not match "16" and "1_0" does not match "10". A
      // string literal never matches.
      return value.equals(expression.getText()) ? MatchResult.MATCHES : MatchResult.NOT_MATCHING;
    }
  }

  /** A string backing value: the literal's contents and its quote style. */
  public record PhpStringDefaultValueDescriptor(@NotNull String value, boolean isSingleQuote) implements PhpDefaultValueDescriptor {
    @Override
    public @NotNull String getValue() {
      return value;
    }

    @Override
    public @NotNull MatchResult match(@NotNull PsiElement expression) {
      if (!(expression instanceof StringLiteralExpression literal)) return MatchResult.NOT_MATCHING;
      // Only contents are compared, so 'a' matches "a" whatever the quote style. Anything that is
      // not a string literal never matches.
      return value.equals(literal.getContents()) ? MatchResult.MATCHES : MatchResult.NOT_MATCHING;
    }
  }

  /** A backing value that is not a plain literal (a constant expression): it matches nothing for sure. */
  public record PhpUnknownDefaultValueDescriptor(@NotNull String value) implements PhpDefaultValueDescriptor {
    @Override
    public @NotNull String getValue() {
      return value;
    }

    @Override
    public @NotNull MatchResult match(@NotNull PsiElement expression) {
      // The answer is never definite, whatever the expression.
      return MatchResult.UNKNOWN;
    }
  }
}
