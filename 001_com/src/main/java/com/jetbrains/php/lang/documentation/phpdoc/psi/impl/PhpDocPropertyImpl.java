/*
 * Models a property declared in a PHPDoc comment (a `@property` tag, as `setName` shows) as a
 * named PHP field element. When a green stub is present, the name and type come from it; otherwise
 * the name comes from the first `DOC_VARIABLE` or `DOC_IDENTIFIER` child with a leading `$`
 * removed, and the type from the enclosing `PhpDocTag`. The FQN puts `.@$` between the containing
 * class's FQN and the name, and the namespace is taken from that class. Renaming parses a
 * throwaway `@property` comment and swaps its name node into this tree. Most other field queries
 * give fixed answers: not constant, writable, public dynamic modifier, no default value, no
 * attributes.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocPropertyImpl extends PhpNamedElementImpl<PhpDocPropertyStub> implements PhpDocProperty {
  /**
   * A doc property name may be a variable token such as `$foo` or a bare identifier `foo`;
   * `getNameNode` takes the first child of either kind.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

  public PhpDocPropertyImpl(ASTNode astNode) {
    super(astNode);
  }

  public PhpDocPropertyImpl(PhpDocPropertyStub stub) {
    // Stub-based construction must pass the `phpDocProperty` element type so the element is tied
    // to the same stub type as its stubs.
    super(stub, PhpDocStubElementTypes.phpDocProperty);
  }

  @Override
  public @Nullable PhpClass getContainingClass() {
    // The owner class is found by the same static helper that doc methods use, so both kinds of
    // doc members resolve their class in the same way.
    return PhpDocMethodImpl.getContainingClass(this);
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public @Nullable Icon getIcon() {
    return PhpIcons.FIELD;
  }

  @Override
  public @Nullable PsiElement getDefaultValue() {
    return null;
  }

  @Override
  public @Nullable String getDefaultValuePresentation() {
    return null;
  }

  @Override
  public boolean isWriteAccess() {
    return true;
  }

  @Override
  public @NotNull PhpType getType() {
    PhpDocPropertyStub stub = getGreenStub();

    // With a stub, the stored type is returned without loading the AST; otherwise the type is
    // built from the enclosing doc tag and made immutable before it is returned.
    return stub != null ? stub.getType() : new PhpType().add(PhpPsiUtil.getParentOfClass(this, PhpDocTag.class)).createImmutableType();
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    PsiElement child = findChildByType(NAME_TOKENS);
    return child != null ? child.getNode() : null;
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    return PhpPsiUtil.getParentOfClass(this, PhpDocComment.class);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {

  }

  @Override
  public @NotNull String getFQN() {
    PhpClass phpClass = getContainingClass();

    // For a class whose FQN is X and a property named foo the result is `X.@$foo`; with no
    // containing class it is just `.@$foo`.
    return phpClass != null ? phpClass.getFQN() + ".@$" + getName() : ".@$" + getName();
  }

  @Override
  @NotNull
  @NlsSafe
  public String getNamespaceName() {
    PhpClass phpClass = getContainingClass();

    // Without a containing class the property is placed in the root namespace `\`.
    return phpClass != null ? phpClass.getNamespaceName(): "\\";
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public @NotNull String getName() {
    PhpDocPropertyStub stub = getGreenStub();
    if (stub != null) {
      String name = stub.getName();
      // A stub without a name yields an empty string, keeping the `@NotNull` contract.
      return name != null ? name : "";
    }
    ASTNode nameNode = getNameNode();
    if (nameNode == null) {
      return "";
    }
    String nodeName = nameNode.getText();
    // Strips one leading dollar, so `$foo` becomes `foo` while an identifier `foo` is left
    // unchanged; this matches the stub path, which returns the stored name as is.
    nodeName = StringUtil.startsWithChar(nodeName, '$') ? nodeName.substring(1) : nodeName;
    return nodeName;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();

    // Renaming is a no-op when there is no name node or the name is unchanged; in every case
    // `this` is returned.
    if(nameNode != null && !newName.equals(getName())) {
      // Parsing a dummy `@property $newName` comment yields a name node lexed as a doc variable,
      // which can be spliced into the real comment.
      PhpDocProperty property = PhpPsiElementFactory.createFromText(getProject(), PhpDocProperty.class, "/** @property $" + newName);

      assert property != null : newName;

      ASTNode treeParent = nameNode.getTreeParent();
      // Only the name token is replaced, so the rest of the tag (type, description) stays in
      // place.
      treeParent.replaceChild(nameNode, property.getNameNode());
    }

    return this;
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }

  @Override
  public @Nullable PhpFieldType getTypeDeclaration() {
    return null;
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    return Collections.emptyList();
  }
}
