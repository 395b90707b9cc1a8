/*
 * PSI element for one entry of a PHP use statement, which may import a class, function, constant
 * or trait. Name, FQN and alias are read from the stub when a green stub exists, and otherwise
 * from the tree: from the optional alias name node or from the child target reference. Static
 * helpers look at the enclosing use list for keywords and trait status that may sit on the list
 * rather than on the entry.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpUseStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUseImpl extends PhpNamedElementImpl<PhpUseStub> implements PhpUse {
  /**
   * Matches elements whose node type is USE_BRACES.
   */
  public static final Condition<PsiElement> USE_BRACES_CONDITION = element -> PhpPsiUtil.isOfType(element, PhpElementTypes.USE_BRACES);

  public PhpUseImpl(final ASTNode node) {
    super(node);
  }

  public PhpUseImpl(PhpUseStub stub) {
    super(stub, PhpStubElementTypes.USE);
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return PhpIcons.ALIAS;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpUse(this);
  }

  @Override
  @NotNull
  public String getName() {
    // A green stub answers without loading the AST, so the tree is only inspected when no stub is
    // available.
    final PhpUseStub stub = getGreenStub();

    if (stub != null) {
      return stub.getName();
    }

    // A name node means the entry carries an alias, and that alias becomes the name.
    if (getNameNode() != null) {
      return super.getName();
    }
    PhpReference targetReference = getTargetReference();
    // With neither an alias nor a target reference, the name is the empty string rather than null.
    return targetReference != null ? StringUtil.notNullize(targetReference.getName()) : "";
  }

  @Override
  @NotNull
  public CharSequence getNameCS() {
    // Unlike getName, no stub is consulted here, so this always reads the tree.
    if (getNameNode() != null) {
      return super.getNameCS();
    }

    PhpReference targetReference = getTargetReference();
    return targetReference != null ? targetReference.getNameCS() : "";
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode node = getNameNode();
    // Renaming only happens when an alias name node exists and the name actually changes; entries
    // without an alias are left as they are and still return this.
    if (node != null && !name.equals(getName())) {
      // A throwaway constant reference is parsed from the new name only to borrow its name node,
      // which then replaces the old alias node in place.
      PhpReference referenceFromText = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode newNode = referenceFromText.getNameNode();
      assert newNode != null;
      node.getTreeParent().replaceChild(node, newNode);
    }
    return this;
  }

  @Override
  @NotNull
  public PhpType getType() {
    final PhpReference reference = getTargetReference();
    // The FQN gets a prefix based on the kind of target reference: "#F" for a function reference,
    // "#D" for a constant reference, nothing for others; for example a function import of \A\f
    // gives "#F\A\f". Without a target the type is empty.
    PhpType type = getTargetReference() != null ?
                   new PhpType().add((reference instanceof FunctionReference ? "#F" : reference instanceof ConstantReference ? "#D" : "") +
              getFQN()).createImmutableType()
                   : PhpType.EMPTY;

    return type;
  }

  @Override
  @NotNull
  public String getFQN() {
    PhpUseStub stub = getGreenStub();

    if (stub != null) {
      return stub.getFQN();
    }

    // Trait imports take their FQN from the base named-element logic instead of from the target
    // reference.
    if (isTraitImport()) {
      return super.getFQN();
    }

    final PhpReference targetReference = getTargetReference();
    final String fqn = targetReference != null ? targetReference.getFQN() : null;
    // The reference FQN is normalized through toFQN; when there is no reference or no FQN the
    // result is the bare root "\".
    return fqn != null ? PhpLangUtil.toFQN(fqn) : "\\";
  }

  @Override
  @Nullable
  public String getAliasName() {
    PhpUseStub stub = getGreenStub();

    if (stub != null) {
      return stub.getAliasName();
    }

    ASTNode node = getNameNode();

    if (node != null) {
      // nullize turns an empty alias name into null, so callers only need a null check to know
      // there is no alias.
      return StringUtil.nullize(super.getName());
    }

    return null;
  }

  @Override
  public PhpReference getTargetReference() {
    // The first child that is a PhpReference is taken as the imported target.
    return PhpPsiUtil.getChildByCondition(this, PhpReference.INSTANCEOF);
  }

  @Override
  public boolean isTraitImport() {
    // Trait status belongs to the enclosing use list; an entry with no list is treated as a plain
    // import.
    final PhpUseList parent = getUseList(this);

    if (parent != null) {
      return parent.isTraitImport();
    }

    return false;
  }

  public static boolean resolvesToClass(@NotNull final PhpUse use) {
    final PhpReference reference = use.getTargetReference();
    if (reference != null) {
      // True when any global resolve result of the target is a PhpClass, even if other results are
      // functions or constants.
      return reference.resolveGlobal(false).stream().anyMatch(PhpClass.class::isInstance);
    }
    return false;
  }

  @Override
  public boolean isOfConst() {
    return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwCONST) != null;
  }

  @Override
  public boolean isOfFunction() {
    return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwFUNCTION) != null;
  }

  @Nullable
  public static PhpUseList getUseList(@Nullable PsiElement element) {
    // Walks up from element looking for a PhpUseList, with Statement passed as the condition that
    // bounds the walk.
    return PhpPsiUtil.getParentByCondition(element, PhpUseList.INSTANCEOF, Statement.INSTANCEOF);
  }

  /**
   * The const keyword may appear on the single entry or on its enclosing list, so both are
   * checked, with the entry checked first.
   */
  public static boolean isOfConst(@NotNull PhpUse use) {
    if (use.isOfConst()) {
      return true;
    }

    PhpUseList useList = getUseList(use);

    return useList != null && useList.isOfConst();
  }

  /**
   * Same two-level check as isOfConst, using the function keyword.
   */
  public static boolean isOfFunction(@NotNull PhpUse use) {
    if (use.isOfFunction()) {
      return true;
    }

    PhpUseList useList = getUseList(use);

    return useList != null && useList.isOfFunction();
  }

  @NotNull
  public static String getReferenceText(@NotNull PhpUse use) {
    final PhpReference reference = use.getTargetReference();
    // Returns the raw source text of the target reference, or an empty string when the entry has
    // none.
    return reference != null ? reference.getText() : "";
  }

  @Override
  @NotNull
  public SearchScope getUseScope() {
    // When a scope for the use operator is found, searches for usages are limited to that element;
    // otherwise the inherited scope is used.
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(this);

    return scope != null ? new LocalSearchScope(scope) : super.getUseScope();
  }
}
