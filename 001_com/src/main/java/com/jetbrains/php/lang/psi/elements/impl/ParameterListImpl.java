/*
 * PSI element for a bracketed list of parameters or call arguments. Its children include
 * separators, comments, error elements and the `name:` prefixes of named arguments.
 * PARAMETER_CONDITION is the shared filter that decides which children count as parameters. Lookup
 * by index, lookup by name and removal all rely on that filter, and on getNameIdentifier to link a
 * value to its `name:` prefix. getNamedArgumentsParts reports those prefixes separately as
 * identifier and colon pairs.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterListImpl extends PhpASTElementImpl implements ParameterList {
  /**
   * Matches the identifier and colon tokens of a named-argument prefix, so they are never counted
   * as parameters.
   */
  @NotNull
  private static final Condition<PsiElement> NAME_NODE =
    e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER, PhpTokenTypes.opCOLON);
  /**
   * A child counts as a parameter if it is not a comment, an error element or a name-prefix token,
   * and it passes the language-level check.
   */
  private static final Condition<PsiElement> PARAMETER_CONDITION =
    Conditions.and(Conditions.not(anyOf(PhpPsiUtil.PSI_COMMENT_INSTANCEOF, PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF, NAME_NODE)),
                   e -> ParameterImpl.isAvailableByLanguageLevel(e));
  /**
   * Tokens skipped when walking between a named argument's identifier, colon and value.
   */
  private static final Condition<PsiElement> SKIP_INSIDE_NAMED_ARGUMENT_PART =
    Conditions.or(PsiWhiteSpace.class::isInstance, PsiComment.class::isInstance);

  @NotNull
  @SuppressWarnings("unchecked")
  private static <T> Condition<T> anyOf(Condition<T> ... conditions) {
    // With no conditions the result is always true. Otherwise the conditions are chained with OR,
    // so three conditions give or(or(c0, c1), c2).
    if (conditions.length == 0) return Conditions.alwaysTrue();
    Condition<T> condition = conditions[0];
    for (int i = 1; i < conditions.length; i++) {
      condition = Conditions.or(condition, conditions[i]);
    }
    return condition;
  }

  public ParameterListImpl(ASTNode node) {
    super(node);
  }

  public PsiElement @NotNull [] getParameters() {
    List<PsiElement> childrenByCondition = PhpPsiUtil.getChildren(this, PARAMETER_CONDITION);

    return childrenByCondition.isEmpty() ? PsiElement.EMPTY_ARRAY : childrenByCondition.toArray(PsiElement.EMPTY_ARRAY);
  }

  public @Nullable PsiElement getParameter(int index) {
    if (index < 0) return null;

    int counter = 0;
    // Only composite nodes that pass the condition take an index, so leaf tokens such as commas
    // are never counted. For example, index 1 in `(a, b)` returns b.
    PsiElement cur = PhpPsiUtil.getChildByCondition(this, PARAMETER_CONDITION);

    while (cur != null) {
      if (cur.getNode() instanceof CompositeElement && PARAMETER_CONDITION.value(cur)) {
        if (counter++ == index) {
          return cur;
        }
      }
      cur = cur.getNextSibling();
    }

    return null;
  }

  public void removeParameter(@NotNull PsiElement parameter) {
    // The name is located before any deletion, because it is found by walking back through the
    // siblings of the still-attached parameter.
    PsiElement nameIdentifier = getNameIdentifier(parameter);
    if (parameter instanceof ParameterImpl) {
      // remove associated phpDoc's
      final PhpDocParamTagImpl docTag = (PhpDocParamTagImpl)((ParameterImpl)parameter).getDocTag();
      if (docTag != null) {
        docTag.deleteWithLeadingAsterisk();
      }
    }

    if (nameIdentifier != null) {
      // Deletes everything from the identifier up to the node just before the value, removing the
      // `name:` prefix and its spacing.
      deleteChildRange(nameIdentifier, parameter.getPrevSibling());
    }

    // A lone parameter has no separating comma. Only a trailing comma, if present, is removed
    // before the parameter itself. With several parameters, removal is delegated to
    // PhpCodeEditUtil with the comma token type.
    if (getParameters().length == 1) {
      if (hasTrailingComma()) {
        // remove trailing comma
        getLastChild().delete();
      }
      parameter.delete();
    }
    else {
      PhpCodeEditUtil.removeStatementWithDelivery(parameter, PhpTokenTypes.opCOMMA);
    }
  }

  public @Nullable PsiElement getParameter(@NotNull String name) {
    // Only named arguments can match, because getNameIdentifier returns null otherwise. The
    // comparison ignores case, so `Foo: 1` matches "foo".
    return PhpPsiUtil.getChildByCondition(this, e -> {
      final PsiElement id = getNameIdentifier(e);
      return PARAMETER_CONDITION.value(e) && id != null && name.equalsIgnoreCase(id.getText());
    });
  }

  @ApiStatus.Internal
  public @Nullable PsiElement getParameter(@NotNull String name, int index) {
    // A match by name wins. The index lookup is evaluated either way but is used only when no
    // named argument matches.
    return Optional.ofNullable(getParameter(name)).orElse(getParameter(index));
  }
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpParameterList(this);
  }

  public static @Nullable PsiElement getNameIdentifier(@Nullable PsiElement argument) {
    if (argument == null) return null;
    // Walks back from the argument over whitespace and comments to expect a colon, then an
    // identifier. For `foo: $x` this returns foo; for a plain `$x` it returns null.
    final PsiElement colon = PhpPsiUtil.getPrevSibling(argument, SKIP_INSIDE_NAMED_ARGUMENT_PART);
    if (!PhpPsiUtil.isOfType(colon, PhpTokenTypes.opCOLON)) return null;
    final PsiElement identifier = PhpPsiUtil.getPrevSibling(colon, SKIP_INSIDE_NAMED_ARGUMENT_PART);
    return PhpPsiUtil.isOfType(identifier, PhpTokenTypes.IDENTIFIER) ? identifier : null;
  }

  public @NotNull Collection<PhpNamedArgumentPart> getNamedArgumentsParts() {
    PsiElement child = getFirstChild();
    Collection<PhpNamedArgumentPart> res = new ArrayList<>();
    while (child != null) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER)) {
        // Each identifier child is paired with its next sibling, skipping whitespace and comments.
        // Scanning then resumes after that sibling, so the paired sibling is not examined again.
        final PsiElement colon = PhpPsiUtil.getNextSibling(child, SKIP_INSIDE_NAMED_ARGUMENT_PART);
        if (colon != null) {
          res.add(new PhpNamedArgumentPart(child, colon));
          child = colon;
        }
      }
      child = PhpPsiUtil.getNextSibling(child, SKIP_INSIDE_NAMED_ARGUMENT_PART);
    }
    return res;
  }

  /**
   * Identifier and colon tokens of one named-argument prefix.
   */
  public static class PhpNamedArgumentPart {
    @NotNull
    private final PsiElement myNameIdentifier;
    @NotNull
    private final PsiElement myColon;

    public PhpNamedArgumentPart(@NotNull PsiElement nameIdentifier, @NotNull PsiElement colon) {
      myNameIdentifier = nameIdentifier;
      myColon = colon;
    }

    public @NotNull PsiElement getNameIdentifier() {
      return myNameIdentifier;
    }

    public @NotNull PsiElement getColon() {
      return myColon;
    }

    public TextRange getRangeInParent() {
      // Spans from the identifier start to the colon end, in offsets relative to the list. For
      // example, an identifier at offset 1 of length 3 followed directly by a colon gives the
      // range (1, 5).
      return TextRange.create(myNameIdentifier.getTextRangeInParent().getStartOffset(),
                              myColon.getTextRangeInParent().getEndOffset());
    }
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // References are supplied by the registered reference providers.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  public boolean hasTrailingComma() {
    // True only when the very last child is a comma token. Whitespace or a comment after the comma
    // makes it false.
    return PhpPsiUtil.isOfType(getLastChild(), PhpTokenTypes.opCOMMA);
  }
}
