/*
 * Base PSI element for PhpDoc tags, used directly and extended by the link, param, property and
 * return tags. Name and value are read from a green stub when one is attached and otherwise from
 * the AST. The type is assembled from PhpDocType children by getTypeFromDeclaration; getType makes
 * it immutable, and subclasses adjust it through getTypeFromAst. Custom values come from the stub
 * first, then from registered PhpCustomDocTagValuesStubProvider extensions.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.PhpCustomDocTagValuesStubProvider;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTagImpl extends PhpTypedElementImpl<PhpDocTagStub> implements PhpDocTag {
  public PhpDocTagImpl(ASTNode node) {super(node);}

  public PhpDocTagImpl(PhpDocTagStub stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpDocTag(this);
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    return getNode().findChildByType(PhpDocTokenTypes.DOC_TAG_NAME);
  }

  @Override
  public @NotNull String getName() {
    final PhpDocTagStub stub = getGreenStub();
    // On the stub path getName and getNameCS return the same string; with neither stub nor name
    // node both give "".
    if (stub != null) {
      return stub.getName();
    }
    else {
      final ASTNode nameNode = getNameNode();
      return nameNode != null ? nameNode.getText() : "";
    }
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    final PhpDocTagStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }
    else {
      final ASTNode nameNode = getNameNode();
      return nameNode != null ? nameNode.getChars() : "";
    }
  }

  @Override
  public @NotNull PhpType getType() {
    return getTypeFromAst().createImmutableType();
  }

  @ApiStatus.Internal
  public @NotNull PhpType getTypeFromAst() {
    return getTypeFromDeclaration(this);
  }

  /**
   * Walks direct PSI children left to right; a type whose next non-whitespace sibling is a pipe
   * closes its group, while types with no pipe between stay together. For "A&B|C" that gives
   * groups [A,B] and [C], and the result is the union of the intersected A,B with C.
   */
  public static PhpType getTypeFromDeclaration(PhpPsiElement docTypesParent) {
    boolean intersection = false;
    boolean nullable = false;
    PhpType type = new PhpType();
    PhpPsiElement child = docTypesParent.getFirstPsiChild();
    // types separated by '|' form separate groups; types inside one group are intersected
    Collection<Collection<PhpType>> typeGroups = new ArrayList<>();
    Collection<PhpType> currentGroup = new ArrayList<>();
    while (child != null) {
      if (child instanceof PhpDocType) {
        currentGroup.add(((PhpDocType)child).getType());
        PsiElement prevSibling = child.getPrevSibling();
        // A question mark right before any type, as in "?Foo", makes the whole result nullable,
        // not just that group.
        if (PhpPsiUtil.isOfType(prevSibling, PhpDocTokenTypes.DOC_QUESTION_MARK)) {
          nullable = true;
        }
        PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (PhpPsiUtil.isOfType(nextSibling, PhpDocTokenTypes.DOC_PIPE)) {
          typeGroups.add(currentGroup);
          currentGroup = new ArrayList<>();
        }
      }
      child = child.getNextPsiSibling();
    }
    if (!currentGroup.isEmpty()) {
      typeGroups.add(currentGroup);
    }
    for (Collection<PhpType> group : typeGroups) {
      PhpType groupType = new PhpType();
      group.forEach(groupType::add);
      // Single-type groups are added unchanged; only groups of two or more go through
      // updateTypeWithIntersection, after unknown types are filtered out.
      if (group.size() > 1) {
        groupType = PhpTypeDeclarationImpl.updateTypeWithIntersection(groupType.filterUnknown(), true);
        groupType.add(groupType.filterOut(s -> !PhpType.isUnresolved(s)));
      }
      type.add(groupType);
    }
    if (nullable) {
      type.add(PhpType.NULL);
    }
    return type;
  }

  @Override
  public @NotNull @NlsSafe String getTagValue() {
    // A stub whose stored value is null still falls back to computing the value from the tree
    // through PhpDocUtil.
    final PhpDocTagStub stub = getGreenStub();
    if (stub != null) {
      final String value = stub.getValue();
      if (value != null) return value;
    }
    return PhpDocUtil.getTagValue(this);
  }

  @Nullable
  @NlsSafe
  public String getCustomTagValue() {
    final PhpDocTagStub stub = getGreenStub();
    String customValue = (stub != null) ? stub.getValue() : null;

    if (customValue != null) return customValue;

    // Without a stored stub value, the first non-null result from the registered extensions wins,
    // in extension-list order; null when none supplies one.
    return getCustomValueToSaveIntoStubs();
  }

  private @Nullable String getCustomValueToSaveIntoStubs() {
    return PhpCustomDocTagValuesStubProvider.EP_NAME.getExtensionList().stream()
      .map((ep) -> ep.getCustomValueToSaveIntoStubs(this))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);
  }

  @Override
  public String toString() {
    return toStringWithValue(this, getName());
  }

  public static boolean isInline(@NotNull PhpDocTag tagElement) {
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(tagElement, true), PhpDocTokenTypes.DOC_LBRACE) &&
           PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(tagElement, true), PhpDocTokenTypes.DOC_RBRACE);
  }

  public void deleteWithLeadingAsterisk() {
    // When a leading asterisk precedes the tag, deleteChildRange removes everything from that
    // asterisk through the tag, including whitespace between them, so no bare "*" is left behind.
    final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(this, true);
    if (PhpPsiUtil.isOfType(prevSibling, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
      getParent().deleteChildRange(prevSibling, this);
    }
    else {
      delete();
    }
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // Compares the exact name including "@"; only "@see" tags get URL references here, every other
    // name gets none.
    if ("@see".equals(getName())) {
      return PhpDocLinkTagImpl.getDocUrlReferences(this);
    }
    return PsiReference.EMPTY_ARRAY;
  }
}
