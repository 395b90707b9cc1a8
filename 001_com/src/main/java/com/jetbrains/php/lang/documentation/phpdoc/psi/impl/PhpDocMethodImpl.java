/*
 * Models a method declared by a PHPDoc @method tag, which has no body, so most queries return
 * fixed answers: always public, never final, a regular method with no attributes, exceptions or
 * return type declaration, and a shared empty scope and control flow. The static flag, parameters
 * and type come from the green stub when one is loaded and otherwise from the PSI tree. The
 * containing class is found through the enclosing doc comment, as the element that directly
 * follows that comment, either among its sibling stubs or its next PSI sibling. Renaming swaps
 * only the name token.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMethodImpl extends PhpNamedElementImpl<PhpDocMethodStub> implements PhpTokenTypes, PhpDocMethod {
  private static final TokenSet NAME_TOKENS = TokenSet.orSet(TokenSet.create(IDENTIFIER), tsKEYWORDS);

  /**
   * One scope object is shared by every instance and backs both getScope and getControlFlow.
   */
  private static final PhpExpressionCodeFragmentImpl.CodeFragmentEmptyScope EMPTY_SCOPE = new PhpExpressionCodeFragmentImpl.CodeFragmentEmptyScope("PhpDocMethod");

  public PhpDocMethodImpl(ASTNode node) {
    super(node);
  }

  public PhpDocMethodImpl(PhpDocMethodStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocMethod);
  }

  @Override
  public boolean isClosure() {
    return false;
  }

  @NotNull
  @Override
  public String getFQN() {
    final PhpClass clazz = getContainingClass();
    // For a method foo on class \A\B this gives "\A\B.foo"; without a class it gives ".foo".
    return clazz != null ? clazz.getFQN() + "." + getName() : "." + getName();
  }

  @NotNull
  @NlsSafe
  @Override
  public String getNamespaceName() {
    PhpClass clazz = getContainingClass();
    // Without a containing class the root namespace "\" is reported.
    return clazz != null ? clazz.getNamespaceName() : "\\";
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
  public Method.MethodType getMethodType(boolean allowAmbiguity) {
    return Method.MethodType.REGULAR_METHOD;
  }

  @Override
  public boolean isStatic() {
    PhpDocMethodStub stub = getGreenStub();
    // Without a stub, the parent tag text is searched for the substring " static" anywhere, so
    // "@method static int foo()" counts as static.
    return stub != null ? stub.isStatic() : getParent().getText().contains(" static");
  }

  @Override
  public boolean isFinal() {
    return false;
  }

  @Override
  public boolean isAbstract() {
    PhpClass containingClass = getContainingClass();
    // Abstract only when the doc comment belongs to an interface.
    return containingClass != null && containingClass.isInterface();
  }

  @Override
  public PhpModifier.Access getAccess() {
    return PhpModifier.Access.PUBLIC;
  }

  @Override
  public PhpClass getContainingClass() {
    return getContainingClass(this);
  }

  @Nullable
  @Override
  public PhpReturnType getTypeDeclaration() {
    return null;
  }

  @NotNull
  @Override
  public Collection<@NotNull PhpAttribute> getAttributes() {
    return Collections.emptyList();
  }

  /**
   * Shared static lookup: the class is the element right after the element's doc comment. When the
   * comment has a stub with a parent, only the stub path is used and the PSI fallback is never
   * reached.
   */
  @Nullable
  static PhpClass getContainingClass(@NotNull PhpNamedElement element) {
    final PhpDocComment docComment = element.getDocComment();
    if (docComment != null) {
      final PhpDocCommentStub stub = (PhpDocCommentStub)docComment.getStub();
      if (stub != null) {
        StubElement<?> parentStub = stub.getParentStub();
        if (parentStub != null) {
          final List<StubElement<?>> stubs = parentStub.getChildrenStubs();
          final int index = stubs.indexOf(stub);
          // With parent children [comment, class] the comment is at index 0 and index 1 is cast to
          // PhpClass; if the comment is last or not found, the result is null.
          return index != -1 && index < stubs.size() - 1 ? ObjectUtils.tryCast(stubs.get(index + 1).getPsi(), PhpClass.class) : null;
        }
      }
      // PSI path: the class must be the comment's next PSI sibling.
      PhpPsiElement pse = docComment.getNextPsiSibling();
      PsiElement parent = docComment.getParent();

      // Inside a namespace the following sibling can be a group statement that wraps the class, so
      // its first child is checked instead.
      if (parent instanceof PhpNamespace && pse instanceof GroupStatement) {
        pse = pse.getFirstPsiChild();
      }

      if (pse instanceof PhpClass) {
        return (PhpClass)pse;
      }
    }
    return null;
  }

  @NotNull
  @Override
  public Parameter[] getParameters() {
    // Stubbed parameters are the NOT_PROMOTED_PARAMETER children of the method stub; the tree path
    // uses the Parameter children of the ParameterList.
    PhpDocMethodStub stub = getGreenStub();
    if (stub != null) {
      return getStubParameters(stub);
    }
    final ParameterList list = getParameterList();
    if (list != null) {
      // A null result here means no Parameter children, which falls through to the empty array.
      Parameter[] parameters = PsiTreeUtil.getChildrenOfType(list, Parameter.class);
      if (parameters != null) {
        return parameters;
      }
    }
    return Parameter.EMPTY_ARRAY;
  }

  @NotNull
  private static Parameter[] getStubParameters(PhpDocMethodStub stub) {
    return stub.getChildrenByType(PhpStubElementTypes.NOT_PROMOTED_PARAMETER, Parameter.ARRAY_FACTORY);
  }

  private ParameterList getParameterList() {
    return findChildByClass(ParameterList.class);
  }

  @Nullable
  @Override
  public Parameter getParameter(int index) {
    // Negative indexes return null before either path runs; the stub path returns null past the
    // end of the array.
    if (index < 0) {
      return null;
    }
    final PhpDocMethodStub stub = getGreenStub();
    if (stub != null) {
      Parameter[] parameters = getStubParameters(stub);
      return index < parameters.length ? parameters[index] : null;
    }
    else {
      return PhpPsiUtil.getNthChildOfClass(getParameterList(), index, Parameter.class);
    }
  }

  @Override
  public boolean hasRefParams() {
    return false;
  }

  @NotNull
  @Override
  public PhpModifier getModifier() {
    // Access is always public and implemented, so only the static flag chooses between the two
    // modifiers.
    return isStatic() ? PhpModifier.PUBLIC_IMPLEMENTED_STATIC : PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }

  @Override
  public ASTNode getNameNode() {
    final PsiElement methodName = findChildByType(NAME_TOKENS);
    return methodName != null ? methodName.getNode() : null;
  }

  @Override
  public PhpDocComment getDocComment() {
    // The enclosing doc comment is what getContainingClass starts from.
    return PhpPsiUtil.getParentOfClass(this, PhpDocComment.class);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {

  }

  @NotNull
  @Override
  public PhpType getType() {
    // Without a stub the type is taken from the parent tag, such as PhpDocMethodTagImpl, when it
    // is a typed element; otherwise it is empty.
    PhpDocMethodStub stub = getGreenStub();
    if (stub != null) {
      return stub.getType();
    }
    PsiElement parent = getParent();
    if (parent instanceof PhpTypedElement) {
      return ((PhpTypedElement)parent).getType();
    }
    return PhpType.EMPTY;
  }

  @NotNull
  @Override
  public PhpType getLocalType(boolean interactive) {
    return getType();
  }

  @Nullable
  @Override
  public PhpReturnType getReturnType() {
    return null;
  }

  @Override
  public Collection<String> getDocExceptions() {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public PhpScope getScope() {
    return EMPTY_SCOPE;
  }

  @NotNull
  @Override
  public PhpControlFlow getControlFlow() {
    return EMPTY_SCOPE.getControlFlow();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) {
    final ASTNode node = getNameNode();
    // Nothing is rebuilt when there is no name token or the name is unchanged.
    if (node != null && !name.equals(getName())) {
      // A throwaway "@method name()" tag is parsed only to obtain a correctly lexed name token;
      // replacing just that token leaves the parameters and return type as written.
      final PhpDocMethod doc = PhpPsiElementFactory.createFromText(getProject(), PhpDocMethod.class, "/** @method " + name + "()");
      assert doc != null : name;
      node.getTreeParent().replaceChild(node, doc.getNameNode());
    }
    return this;
  }

  @Override
  public Icon getIcon() {
    // Uses the same icon logic as real methods.
    return MethodImpl.getIcon(this);
  }

  @NotNull
  @Override
  public Set<CharSequence> getPredefinedVariables() {
    return Collections.emptySet();
  }
}
