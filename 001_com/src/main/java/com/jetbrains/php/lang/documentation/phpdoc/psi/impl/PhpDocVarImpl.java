/*
 * Models a variable name written inside a PHPDoc tag, such as the $x in a @param or @var line, and
 * the element serves as its own reference. The name is read from the first child token of kind doc
 * variable or doc identifier, with one leading '$' removed. Renaming swaps that token for one
 * parsed from a generated doc comment. Resolution first tries the parameters of the function that
 * directly follows the enclosing doc comment, then variable declarations found by name. The type
 * comes from the enclosing doc tag, and the use scope narrows to the enclosing function when there
 * is one.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PhpDocVarImpl extends PhpDocPsiElementImpl implements PhpDocVariable {
  /**
   * Token kinds that getNameNode accepts as the name child. getName, setName and
   * handleElementRename all go through that lookup, so a name written as either token kind can be
   * read and renamed.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

  @Override
  public @Nullable Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  public PhpDocVarImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull String getName() {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      String name = nameNode.getText();
      // Only one leading '$' is removed: "$count" yields "count", and "count" stays "count". With
      // no name node the method returns "" rather than null, so getFQN and multiResolve compare
      // against the empty string.
      String s = name.charAt(0) == '$' ? name.substring(1) : name;
      if (s == null) {
        $$$reportNull$$$0(0);
      }
      return s;
    }

    return "";
  }

  @Override
  public @Unmodifiable Collection<PhpDocTag> getDocTags() {
    // Walks up to the nearest enclosing doc tag and stops at the doc comment, so the result holds
    // at most one tag. Outside any tag the result is an empty list.
    PhpDocTag tag = PhpPsiUtil.getParentByCondition(this, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
    return tag == null ? Collections.emptyList() : List.of(tag);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    if (phpElementVisitor == null) $$$reportNull$$$0(1);
    phpElementVisitor.visitPhpDocVariable(this);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    if (name == null) {
      $$$reportNull$$$0(2);
    }
    final ASTNode astNode = getNameNode();
    if (astNode != null && !name.equals(getName())) {
      final PhpDocVariable variable = PhpPsiElementFactory.createFromText(getProject(), PhpDocVariable.class, "/** @var $" + name);
      assert variable != null : name;
      astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
    }
    return this;
  }

  @Override
  public PsiElement handleElementRename(@NotNull final String name) throws IncorrectOperationException {
    if (name == null) {
      $$$reportNull$$$0(3);
    }
    final ASTNode astNode = getNameNode();
    // Performs the same token replacement as setName but skips the unchanged-name check, so the
    // name node is rebuilt even when the name is the same.
    if (astNode != null) {
      final PhpDocVariable variable = PhpPsiElementFactory.createFromText(getProject(), PhpDocVariable.class, "/** @var $" + name);
      assert variable != null : name;
      astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
    }
    return this;
  }

  @Override
  public PhpDocComment getDocComment() {
    return null;
  }

  @Override
  public void processDocs(Processor<PhpDocComment> docCommentProcessor) {
  }

  @Override
  public @NotNull String getFQN() {
    // The namespace is always the root backslash, so a variable named "count" has the FQN
    // "\count".
    String s = getNamespaceName() + getName();
    if (s == null) {
      $$$reportNull$$$0(4);
    }
    return s;
  }

  @Override
  public @NotNull @NlsSafe String getNamespaceName() {
    return "\\";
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
  public PsiReference getReference() {
    return this;
  }

  @Override
  public @NotNull PhpType getType() {
    PhpType type = new PhpType();
    PsiElement docTag = PhpPsiUtil.getParentOfClass(this, PhpDocTag.class);
    type.add(docTag);
    PhpType immutableType = type.createImmutableType();
    if (immutableType == null) {
      $$$reportNull$$$0(5);
    }
    return immutableType;
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    final PhpDocComment docComment = PhpPsiUtil.getParentOfClass(this, false, PhpDocComment.class);
    final PhpPsiElement next = docComment.getNextPsiSibling();
    if (next instanceof Function f) {
      for (Parameter parameter : f.getParameters()) {
        String name = parameter.getName();
        if (name.equals(getName())) {
          ResolveResult[] results = {new PsiElementResolveResult(parameter)};
          if (results == null) {
            $$$reportNull$$$0(6);
          }
          return results;
        }
      }
    }

    // This is the fallback when no parameter matched, including when the next sibling is not a
    // function. Only the first declaration in the collection is kept.
    final Collection<? extends PhpNamedElement> vars = VariableImpl.collectDeclarationsWithExternalRef(this, false, getName());
    if (!vars.isEmpty()) {
      // not resolved to a parameter but still resolved
      ResolveResult[] results = {new PsiElementResolveResult(vars.iterator().next())};
      if (results == null) {
        $$$reportNull$$$0(7);
      }
      return results;
    }

    ResolveResult[] results = ResolveResult.EMPTY_ARRAY;
    if (results == null) {
      $$$reportNull$$$0(8);
    }
    return results;
  }

  @Override
  public PsiElement resolve() {
    // multiResolve never yields more than one result, so a null return here means the name is
    // unresolved.
    final ResolveResult[] results = multiResolve(false);
    if (results.length == 1) {
      return results[0].getElement();
    }
    return null;
  }

  @Override
  public @NotNull PsiElement getElement() {
    if (this == null) {
      $$$reportNull$$$0(9);
    }
    return this;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return new TextRange(0, getTextLength());
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    return getNode().findChildByType(NAME_TOKENS);
  }

  public boolean isWriteAccess() {
    // Always reports write access, whatever tag the variable appears in.
    return true;
  }

  @Override
  public PsiElement getNameIdentifier() {
    return this;
  }

  /**
   * Binding this reference to another element is unsupported, and every call ends in
   * IncorrectOperationException.
   */
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    if (element == null) {
      $$$reportNull$$$0(10);
    }
    throw new IncorrectOperationException();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (element == null) {
      $$$reportNull$$$0(11);
    }
    return (element instanceof Parameter || element instanceof Variable) && resolve() == element;
  }

  /**
   * Not soft, so the reference is treated as a hard reference.
   */
  public boolean isSoft() {
    return false;
  }

  @Override
  public @NotNull String getCanonicalText() {
    String text = getText();
    if (text == null) {
      $$$reportNull$$$0(12);
    }
    return text;
  }

  @Override
  public @NotNull SearchScope getUseScope() {
    Function f = PhpPsiUtil.getParentOfClass(this, Function.class);
    if (f != null) {
      return new LocalSearchScope(f);
    }
    SearchScope useScope = super.getUseScope();
    if (useScope == null) {
      $$$reportNull$$$0(13);
    }
    return useScope;
  }

  /**
   * Builds a null-contract message from a case code. Codes 1, 2, 3, 10 and 11 name the null
   * parameter and its method and throw IllegalArgumentException. All other codes name the method
   * that returned null and throw IllegalStateException.
   */
  private static void $$$reportNull$$$0(int i) {
    String str;
    switch (i) {
      case 0:
      default:
        str = "@NotNull method %s.%s must not return null";
        break;
      case 1:
      case 2:
      case 3:
      case 10:
      case 11:
        str = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    int i2;
    switch (i) {
      case 0:
      default:
        i2 = 2;
        break;
      case 1:
      case 2:
      case 3:
      case 10:
      case 11:
        i2 = 3;
        break;
    }
    Object[] objArr = new Object[i2];
    switch (i) {
      case 0:
      default:
        objArr[0] = "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl";
        break;
      case 1:
        objArr[0] = "phpElementVisitor";
        break;
      case 2:
      case 3:
        objArr[0] = "name";
        break;
      case 10:
      case 11:
        objArr[0] = "element";
        break;
    }
    switch (i) {
      case 0:
      default:
        objArr[1] = "getName";
        break;
      case 1:
      case 2:
      case 3:
      case 10:
      case 11:
        objArr[1] = "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl";
        break;
      case 4:
        objArr[1] = "getFQN";
        break;
      case 5:
        objArr[1] = "getType";
        break;
      case 6:
      case 7:
      case 8:
        objArr[1] = "multiResolve";
        break;
      case 9:
        objArr[1] = "getElement";
        break;
      case 12:
        objArr[1] = "getCanonicalText";
        break;
      case 13:
        objArr[1] = "getUseScope";
        break;
    }
    switch (i) {
      case 0:
      default:
        break;
      case 1:
        objArr[2] = "accept";
        break;
      case 2:
        objArr[2] = "setName";
        break;
      case 3:
        objArr[2] = "handleElementRename";
        break;
      case 10:
        objArr[2] = "bindToElement";
        break;
      case 11:
        objArr[2] = "isReferenceTo";
        break;
    }
    String str2 = String.format(str, objArr);
    switch (i) {
      case 0:
      default:
        throw new IllegalStateException(str2);
      case 1:
      case 2:
      case 3:
      case 10:
      case 11:
        throw new IllegalArgumentException(str2);
    }
  }
}
