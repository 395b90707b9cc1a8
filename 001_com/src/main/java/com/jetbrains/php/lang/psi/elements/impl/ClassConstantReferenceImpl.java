/*
 * Reference of the form `X::NAME`, including the `X::class` literal. The name is normalised by
 * dropping a leading `$`. Resolution tries enum cases first and then the shared field resolution,
 * passing a reachability flag. A `::class` literal gets a class-string type built from the class
 * reference's known types and is treated as soft. `getFQN` is unsupported; callers use the
 * signature instead.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassConstantReferenceImpl extends MemberReferenceImpl implements ClassConstantReference {
  /**
   * Keywords are included so a name such as `class` is still located as the name node.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

  public ClassConstantReferenceImpl(final ASTNode astNode) {
    super(astNode);
  }

  @Override
  public boolean hasNullSafeDereference() {
    // Null-safety is inherited only from a member reference on the left, as in `$a?->b::C`.
    final PhpExpression classReference = getClassReference();
    return classReference instanceof MemberReference && ((MemberReference)classReference).hasNullSafeDereference();
  }

  protected void accept(@NotNull final PhpElementVisitor visitor) {
    visitor.visitPhpClassConstantReference(this);
  }

  @Override
  public String getName() {
    final String name = super.getName();
    // For example `$x` becomes `x`; null or empty names are returned unchanged.
    return name != null && !name.isEmpty() && name.charAt(0) == '$' ? name.substring(1) : name;
  }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    return getNode().findChildByType(NAME_TOKENS);
  }

  @Nullable
  @Override
  public String getFQN() {
    throw new UnsupportedOperationException("Use #getSignature instead");
  }

  @NotNull
  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull final PhpClass phpClass, final boolean localOnly) {
    return resolveMemberWithGenerics(phpClass, localOnly, null);
  }

  @NotNull
  @Override
  public Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull final PhpClass phpClass,
                                                        final boolean localOnly,
                                                        @Nullable final String genericInstantiationType) {
    // For an enum, a matching case wins and skips field lookup; otherwise resolution falls through
    // to ordinary constants.
    if (phpClass.isEnum()) {
      final Set<PhpNamedElement> enumCase = PhpClassImpl.tryResolveEnumCases(phpClass, this.getName());
      if (!enumCase.isEmpty()) {
        return enumCase;
      }
    }
    // The reachability flag is computed once here and handed to the shared field resolution.
    boolean dfaReachable = PhpElementIsNotAvailableInCurrentPhpVersionInspection.createDfaReachabilitySupplier(this).get();
    return FieldReferenceImpl.resolveMemberImpl(this, phpClass, localOnly, dfaReachable, genericInstantiationType);
  }

  @Override
  @NotNull
  public PhpType resolveLocalType() {
    if (FieldReferenceImpl.isClassNameLiteral(this)) {
      PhpExpression classRef = getClassReference();
      if (classRef != null) {
        PhpType type = classRef.getType();
        // Unknown types are dropped first; a class reference typed `\Foo` gives a class-string
        // type parametrised with `\Foo`. A missing class reference falls back to the inherited
        // type.
        final String[] typeNames = type.filterUnknown().getTypes().stream().map(type1 -> type1.toString()).toArray(String[]::new);
        String arg = PhpType.createParametrizedType("\\class-string", typeNames);
        return PhpType.from(arg);
      }
    }
    return super.resolveLocalType();
  }

  @Override
  public boolean isSoft() {
    // A `::class` literal is soft, so failing to resolve it is not treated as an error.
    if (FieldReferenceImpl.isClassNameLiteral(this)) return true;
    return super.isSoft();
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    // Selects the class-constant kind when this reference's type signature is built.
    return PhpTypeSignatureKey.CLASS_CONSTANT;
  }
}
