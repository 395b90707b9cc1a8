/*
 * Implements the syntax-tree element for a PHP class method, built either from parsed source or
 * from a lighter stub. Most flag accessors (final, abstract, static, access, return by reference)
 * read the green stub when one is loaded and otherwise scan the modifier tokens in the tree. Type
 * inference layers on top of the inherited function logic. getLocalType adds types and docs from
 * super methods when the method declares none. computeDeclaredType turns a declared return of the
 * own class into a polymorphic-class signature when the return statements return $this or
 * polymorphic values.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.ui.IconManager;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpMethodStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import kotlin.jvm.functions.Function1;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MethodImpl extends FunctionImpl implements Method {

  /**
   * Shared evaluator that computes the real icon for a method; it is stateless, so one static
   * instance serves every call to getIcon.
   */
  private static final Function1<Method, Icon> METHOD_ICON_EVALUATOR =
    m -> PhpClassMemberIconProvider.getMethodIcon(m);

  public MethodImpl(final ASTNode node) {
    super(node);
  }

  public static Icon getIcon(Method method) {
    // The deferred icon shows the plain method icon at first and computes the real one later
    // through the evaluator, so the caller does not wait for that work.
    return IconManager.getInstance().createDeferredIcon(PhpIcons.METHOD, method, METHOD_ICON_EVALUATOR);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // The method's own doc comment goes to the processor first; if the processor returns false,
    // the walk up to super methods is skipped.
    if (!processor.process(getDocComment())) {
      return;
    }
    PhpClassHierarchyUtils.processSuperMethods(this, (method, subClass, baseClass) -> processor.process(method.getDocComment()));
  }

  public MethodImpl(final PhpMethodStub stub) {
    super(stub, PhpStubElementTypes.CLASS_METHOD);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    String oldName = getName();
    // Renaming is skipped when the name token is missing, when the current name is the new-style
    // constructor name, or when the name is unchanged. Otherwise a throwaway method is parsed from
    // "function <name>(){}", and only its name token is swapped into this tree. For example,
    // renaming to bar parses "function bar(){}".
    if (nameNode != null && !PhpLangUtil.isNewStyleConstructor(oldName) && !oldName.equals(name)) {
      final Method method = PhpPsiElementFactory.createMethod(getProject(), "function " + name + "(){}");

      final ASTNode newChild = method.getNameNode();
      assert newChild != null;

      nameNode.getTreeParent().replaceChild(nameNode, newChild);
    }
    return this;
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return getIcon(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getMethodPresentation(this);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpMethod(this);
  }

  @Override
  @NotNull
  public PhpModifier getModifier() {
    // Starts from implemented and dynamic, then overrides them. Abstract wins over final, so a
    // method with both keywords reports ABSTRACT. For "protected abstract static" the result is
    // PROTECTED, ABSTRACT, STATIC.
    PhpModifier.Abstractness abstractness = PhpModifier.Abstractness.IMPLEMENTED;
    PhpModifier.State stateness = PhpModifier.State.DYNAMIC;

    if (isStatic()) stateness = PhpModifier.State.STATIC;

    if (isAbstract()) {
      abstractness = PhpModifier.Abstractness.ABSTRACT;
    }
    else if (isFinal()) {
      abstractness = PhpModifier.Abstractness.FINAL;
    }

    PhpModifier modifier = PhpModifier.instance(getAccess(), abstractness, stateness);

    return modifier;
  }

  public boolean isFinal() {
    // The stub path answers without loading the syntax tree; the fallback looks for the final
    // keyword among the modifier tokens.
    final PhpNamedStub stub = getGreenStub();
    if (stub != null) {
      return ((PhpMethodStub)stub).isFinal();
    }

    PhpPsiElement modifierList = getModifierList();
    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : nodes) {
      if (node.getElementType() == PhpTokenTypes.kwFINAL) return true;
    }

    return false;
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    ASTNode next = getNode().findChildByType(PhpTokenTypes.kwFUNCTION).getTreeNext();
    while (PhpPsiUtil.isOfType(next, PhpTokenTypes.opBIT_AND) ||
           next instanceof PsiWhiteSpace || next instanceof PsiComment) {
      next = next.getTreeNext();
    }
    return PhpPsiUtil.isOfType(next, TokenType.ERROR_ELEMENT) ? null : next;
  }

  public boolean isAbstract() {
    PhpMethodStub stub = (PhpMethodStub)getGreenStub();
    if (stub != null) return stub.isAbstract();

    PhpPsiElement modifierList = getModifierList();
    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : nodes) {
      if (node.getElementType() == PhpTokenTypes.kwABSTRACT) return true;
    }
    // A method inside an interface counts as abstract even without the keyword, unless
    // PhpClassImpl.isImplicitEnumFQN accepts the interface's FQN.
    PhpClass phpInterface = PhpPsiUtil.getParentOfClass(this, PhpClass.class);
    if (phpInterface != null && phpInterface.isInterface()) {
      return !PhpClassImpl.isImplicitEnumFQN(phpInterface.getFQN());
    }

    return false;
  }

  @Override
  public boolean isReturningByReference() {
    PhpMethodStub stub = (PhpMethodStub)getGreenStub();
    if (stub != null) {
      return stub.isReturningByReference();
    }

    // Without a stub, returning by reference is decided by whether the ampersand token is present
    // in the tree.
    return getReturnByReferenceTokenFromAST() != null;
  }

  @Override
  public PhpModifier.Access getAccess() {
    final PhpNamedStub stub = getGreenStub();
    if (stub != null) {
      // In stub data, private is checked before protected; a method that is neither reports
      // PUBLIC.
      if (((PhpMethodStub)stub).isPrivate())
        return PhpModifier.Access.PRIVATE;
      else if (((PhpMethodStub)stub).isProtected()) return PhpModifier.Access.PROTECTED;
      return PhpModifier.Access.PUBLIC;
    }

    return getAccess(getModifierList().getNode());
  }


  @NotNull
  public PhpPsiElement getModifierList() {
    // The modifier list is taken as the first child node once any leading attributes are skipped.
    return (PhpPsiElement)PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getPsi();
  }

  @NotNull
  public static PhpModifier.Access getAccess(ASTNode astNode) {
    // The first access keyword found wins, and a method with no access keyword gets PUBLIC.
    final ASTNode[] nodes = astNode.getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : nodes) {
      if (node.getElementType() == PhpTokenTypes.kwPRIVATE) return PhpModifier.Access.PRIVATE;
      if (node.getElementType() == PhpTokenTypes.kwPROTECTED) return PhpModifier.Access.PROTECTED;
      if (node.getElementType() == PhpTokenTypes.kwPUBLIC) return PhpModifier.Access.PUBLIC;
    }
    return PhpModifier.Access.PUBLIC;
  }

  @Override
  @NotNull
  public MethodType getMethodType(boolean allowAmbiguity) {
    CharSequence methodName = getNameCS();
    // A method with the new-style constructor name is always a constructor, whatever its class.
    if (PhpLangUtil.isNewStyleConstructor(methodName)) {
      return MethodType.CONSTRUCTOR;
    }

    PhpClass clazz = getContainingClass();
    // A method named like its class in the global namespace may be an old-style constructor. With
    // allowAmbiguity this returns UNDEFINED. Otherwise it is a constructor only when the class has
    // no own __construct, so class Test with both Test() and __construct() gives REGULAR_METHOD.
    if (clazz != null && "\\".equals(clazz.getNamespaceName()) && PhpLangUtil.equalsMethodNames(methodName, clazz.getNameCS())) {
      // it's some kind of weird,but can be a construct
      // like
      //
      // namespace {
      //    class Test
      //    {
      //        function Test()
      //        {
      //        }
      //    }
      //
      return allowAmbiguity
             ? MethodType.UNDEFINED
             : (clazz.findOwnMethodByName("__construct") == null ? MethodType.CONSTRUCTOR : MethodType.REGULAR_METHOD);
    }

    return MethodType.REGULAR_METHOD;
  }

  @Override
  public boolean isStatic() {
    final PhpNamedStub stub = getGreenStub();
    if (stub != null) return ((PhpMethodStub)stub).isStatic();

    // Without a stub, the method is static only if a modifier list child exists and contains the
    // static keyword.
    final PhpModifierList modifierList = PhpPsiUtil.getChildByCondition(this, PhpModifierList.INSTANCEOF);
    if (modifierList != null) {
      return PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.kwSTATIC) != null;
    }
    return false;
  }

  @Override
  @Nullable
  public PhpClass getContainingClass() {
    final PsiElement parent = getParent();
    // Only a direct PhpClass parent counts; any other parent gives null.
    return parent instanceof PhpClass ? (PhpClass)parent : null;
  }

  @Override
  @NotNull
  public String getFQN() {
    return getFQN(this);
  }

  @NotNull
  public static String getFQN(@NotNull PhpClassMember method) {
    PhpClass clazz = method.getContainingClass();
    // Joins the class FQN and the method name with a dot, so method run in a class with FQN \A\B
    // gives \A\B.run. A member outside a class gives an empty string.
    return (clazz != null) ? clazz.getFQN() + "." + method.getName() : "";
  }

  @Override
  @Nullable
  protected PhpType getTypeFromLanguageMap() {
    PhpType type = super.getTypeFromLanguageMap();
    if (type == null) {
      return null;
    }

    PhpClass aClass = getContainingClass();
    if (aClass == null) {
      return type;
    }
    String fqn = aClass.getFQN();
    // Each signature that PhpLangUtil treats as a special class name is replaced by a polymorphic
    // signature of the containing class.
    return type.map(ts -> PhpLangUtil.isClassNameSpecial(ts)
      ? PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(fqn)
      : ts);
  }

  @NotNull
  @Override
  public PhpType getLocalType(final boolean interactive) {
    // A type cached in the gist or stub short-circuits all inference below.
    final PhpType localType = getLocalTypeFromGistOrStub(this);
    if (localType != null) {
      return localType;
    }

    // A constructor's type is its containing class, so the method's own body is not inspected.
    if (getMethodType(false) == MethodType.CONSTRUCTOR) {
      return new PhpType().add(getContainingClass());
    }

    PhpType type = super.getLocalType(interactive);

    PhpDocComment comment = getDocComment();
    PhpDocReturnTag returnTag = comment != null ? comment.getReturnTag() : null;
    PsiElement returnType = getTypeDeclaration();
    boolean docReturnTypeIsAbsent = returnTag == null || returnTag.getType().isEmpty();
    PhpClass aClass = getContainingClass();
    // Past the constructor check, the rest of this method relies on the method sitting inside a
    // class.
    assert aClass != null;
    // The super method's type is borrowed only under all of these conditions: the type is not
    // void, it is incomplete after intermediate types are filtered out, there is neither a doc
    // @return type nor a declared return type, and the class has a superclass or interfaces.
    final boolean shouldAddTypeFromSuperMethod = !type.equals(PhpType.VOID) && !type.filterOutIntermediateTypes().isComplete() &&
                                                 docReturnTypeIsAbsent &&
                                                 PhpTypeInfo.getType(returnType).isEmpty() &&
                                                 (aClass.getSuperFQN() != null || aClass.getInterfaceNames().length != 0);
    // The signature has the form method(class(FQN.name)) and names this method for lookups in
    // super members.
    String methodSignature = getMethodSignature(aClass.getFQN(), getName());
    if (shouldAddTypeFromSuperMethod) {
      type.add(
        PhpOptionalCompletionTP.TYPE_KEY.sign(PhpTypeSignatureKey.SUPER_MEMBER.sign(methodSignature)));
    }
    // When the doc has no @return type, the super member's doc type is added. Whether @inheritDoc
    // applies and whether the type already overlaps array are passed along.
    if (docReturnTypeIsAbsent) {
      type.add(ParameterImpl.tryGetDocOfSuperMember(methodSignature,
                                                    comment != null && comment.hasInheritDocTag() && !type.equals(PhpType.VOID),
                                                    PhpType.intersects(type, PhpType.ARRAY)));
    }

    // Rebuilds the type one signature at a time, keeping array depth. If a type with two levels of
    // array suffix strips to a polymorphic reference of the containing class, it becomes the
    // polymorphic class signature pluralised back to depth 2.
    PhpType out = new PhpType();
    for (String typeName : type.getTypesWithParametrisedParts()) {
      int dimension = PhpType.getPluralDimension(typeName);
      String unpluralizedName = PhpType.unpluralize(typeName, dimension);
      PhpClass containingClass = getContainingClass();
      if (PhpDocTypeImpl.isPolymorphicClassReference(unpluralizedName, containingClass)) {
        out.add(new PhpType().add(PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(containingClass.getFQN())).pluralise(dimension));
      }
      else {
        out.add(typeName);
      }
    }
    return out;
  }

  @NotNull
  @Override
  protected PhpType computeDeclaredType(PhpType typeFromDeclaration) {
    // Only concrete, non-private, non-static methods are rewritten, and only if the declared type
    // has no polymorphic signature yet.
    if (!isAbstract() && !getModifier().isPrivate() && !isStatic() &&
        !typeFromDeclaration.getTypes().stream().anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned)) {
      PhpClass containingClass = getContainingClass();
      if (containingClass == null) {
        return typeFromDeclaration;
      }
      String containingClassFQN = containingClass.getFQN();
      String currentSelf = PhpTypeSignatureKey.SELF_CLASS.sign(containingClassFQN);
      // Drops the self signature and the plain class name of the containing class; a drop in size
      // shows that the declaration mentioned the own class.
      PhpType typeWithoutCurrentClasses =
        typeFromDeclaration.filterOut(s -> currentSelf.equalsIgnoreCase(s) || PhpLangUtil.equalsClassNames(containingClassFQN, s));
      if (typeWithoutCurrentClasses.size() != typeFromDeclaration.size()) {
        // Return arguments come from the return instructions that lead directly to the
        // control-flow exit point.
        List<PsiElement> returnArguments =
          StreamEx.of(getControlFlow().getExitPoint().getPredecessors())
            .select(PhpReturnInstruction.class)
            .map(PhpReturnInstruction::getArgument)
            .toList();
        int polymorphicReturnArgumentsCount = ContainerUtil.count(returnArguments, element -> isPolymorphicReturn(element));
        // If every return is polymorphic, the concrete class is dropped. If only some are, the
        // full declared type is kept. For example, with 2 polymorphic returns out of 3, the
        // original type stays and the polymorphic signature is added.
        if (polymorphicReturnArgumentsCount > 0) {
          PhpType typeWithoutCurrentClass = new PhpType().add(polymorphicReturnArgumentsCount == returnArguments.size()
                                                              ? typeWithoutCurrentClasses
                                                              : typeFromDeclaration);
          typeWithoutCurrentClass.add(PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(containingClassFQN));
          return typeWithoutCurrentClass;
        }
      }
    }

    return typeFromDeclaration;
  }

  /**
   * A return counts as polymorphic if it is $this or its own type already carries a polymorphic
   * class signature.
   */
  private static boolean isPolymorphicReturn(PsiElement element) {
    return PhpLangUtil.isThisReference(element) ||
           new PhpType().add(element).getTypes().stream().anyMatch(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
  }

  @NotNull
  private static String getMethodSignature(String classFQN, String methodName) {
    return PhpTypeSignatureKey.METHOD
        .sign(PhpTypeSignatureKey.CLASS.sign(classFQN + "." + methodName));
  }

  public boolean isClosure() {
    // A class method is never a closure, so this is constant.
    return false;
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    // Non-static methods get PhpLangUtil's set of predefined dynamic fields; static methods get an
    // empty set.
    if (!isStatic()) {
      return PhpLangUtil.PREDEFINED_DYNAMIC_FIELDS_SET;
    }
    return Collections.emptySet();
  }

  @Override
  public Collection<String> getDocExceptions() {
    // Stub data is used when the green stub is a method stub; otherwise the exceptions are
    // gathered from the element through the static helper.
    final PhpNamedStub stub = getGreenStub();
    if (stub instanceof PhpMethodStub) {
      return ((PhpMethodStub)stub).getDocExceptions();
    }

    return getDocExceptions(this);
  }
}
