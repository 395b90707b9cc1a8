/*
 * Implements the PSI element for a PHP class property (and serves as the base for constants via
 * isConstant), answering questions about its modifiers, name, type, default value, doc comment,
 * attributes and property hooks. Most queries first read the green stub when one is present and
 * otherwise walk the AST, usually through the enclosing PhpClassFieldsList, whose modifier list,
 * doc comment and attributes are shared by every field declared in it. Type edits rewrite that
 * list, first splitting a grouped declaration so that only one field changes. The virtual-property
 * check combines the hooks' control flow with the same check on overridden super properties.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpStubBasedPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldImpl extends PhpNamedElementImpl<PhpFieldStub> implements Field, PhpStubBasedPsiElement<PhpFieldStub>, PhpDeprecationAttributeOwner {

  /**
   * Token kinds that may hold the name: getNameNode returns the first direct child of any of these
   * types, and keyword tokens are included so that a name lexed as a keyword is still found.
   */
  private final static TokenSet NN = TokenSet.orSet(
    TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER),
    PhpTokenTypes.tsKEYWORDS
  );

  public FieldImpl(ASTNode node) {
    super(node);
  }

  public FieldImpl(PhpFieldStub stub, IElementType type) {
    super(stub, type);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpField(this);
  }

  /**
   * The stub flag wins when present; otherwise a field is final by its own modifier or by its
   * containing class being final, and a field with no containing class is non-final.
   */
  @Override
  public boolean isFinal() {
    final PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      return stub.isFinal();
    }
    if (getModifier().isFinal()) {
      return true;
    }
    final PhpClass givenClass = getContainingClass();
    if (givenClass == null) {
      return false;
    }
    return givenClass.isFinal();
  }

  /**
   * A field has hooks when the stub says so, or else when its last child is a PROPERTY_HOOKS node.
   */
  @Override
  public boolean hasPropertyHooksContainer() {
    PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      return stub.hasPropertyHooksContainer();
    }
    else {
      return getPropertyHooksContainer(this) != null;
    }
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return PhpClassMemberIconProvider.getFieldIcon(this);
  }

  @Override
  @Nullable
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFieldPresentation(this);
  }

  /**
   * Strips the leading '$' of a variable token, so "$count" becomes "count"; names without '$'
   * pass through unchanged.
   */
  @Override
  @NotNull
  public String getName() {
    final String name = super.getName();
    return name.charAt(0) == '$' ? name.substring(1) : name;
  }

  /**
   * Same stripping as getName, but an empty name yields "" instead of being indexed.
   */
  @Override
  public @NotNull CharSequence getNameCS() {
    CharSequence name = super.getNameCS();
    return !name.isEmpty() ? (name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name) : "";
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  /**
   * Does nothing when there is no name node or the name is unchanged, with the comparison made
   * against the '$'-less getName. Otherwise it builds a throwaway element holding the new name (a
   * self:: constant reference for constants, a variable for fields) and swaps its name node into
   * the tree in place.
   */
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!name.equals(getName())) {
        final ASTNode newNameNode = isConstant() ?
                                    (PhpPsiElementFactory.createClassConstantReferenceUsingSelf(getProject(), name)).getNameNode() :
                                    PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
        if (newNameNode != null) {
          nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
        }
      }
    }
    return this;
  }

  /**
   * Defaults are public, dynamic, implemented and no set-visibility. On the stub path the later
   * checks override earlier ones, so protected beats private and abstract beats final, and
   * setAccess is never filled in. On the PSI path the modifier tokens are read in source order,
   * with later tokens overriding earlier ones.
   */
  @Override
  @NotNull
  public PhpModifier getModifier() {

    PhpModifier.State state = PhpModifier.State.DYNAMIC;
    PhpModifier.Access access = PhpModifier.Access.PUBLIC;
    PhpModifier.Access setAccess = null;
    PhpModifier.Abstractness abstractness = PhpModifier.Abstractness.IMPLEMENTED;
    final PhpFieldStub stub = getGreenStub();

    if (stub != null) {
      if (stub.isPrivate()) {
        access = PhpModifier.Access.PRIVATE;
      }
      if (stub.isProtected()) {
        access = PhpModifier.Access.PROTECTED;
      }
      if (stub.isStatic()) {
        state = PhpModifier.State.STATIC;
      }
      if (stub.isFinal()) {
        abstractness = PhpModifier.Abstractness.FINAL;
      }
      if (stub.isAbstract()) {
        abstractness = PhpModifier.Abstractness.ABSTRACT;
      }
    }
    else {
      final PhpClassFieldsList parentList = getParentList();
      final PhpModifierList modifierList = parentList != null ? parentList.getModifierList() : null;
      if (modifierList != null) {
        for (ASTNode child : modifierList.getNode().getChildren(PhpTokenTypes.tsVARIABLE_MODIFIERS)) {

          // Asymmetric visibility tokens only set the write visibility: for "public private(set)
          // int $x" access stays PUBLIC and setAccess becomes PRIVATE.
          final boolean isSetModifier = PhpModifierListImpl.isSetOperationModifier(child);
          if (isSetModifier) {
            if (child.getElementType() == PhpTokenTypes.kwPRIVATE) {
              setAccess = PhpModifier.Access.PRIVATE;
            }
            else if (child.getElementType() == PhpTokenTypes.kwPROTECTED) {
              setAccess = PhpModifier.Access.PROTECTED;
            }
            else if (child.getElementType() == PhpTokenTypes.kwPUBLIC) {
              setAccess = PhpModifier.Access.PUBLIC;
            }
          }
          else if (child.getElementType() == PhpTokenTypes.kwPRIVATE) {
            access = PhpModifier.Access.PRIVATE;
          }
          else if (child.getElementType() == PhpTokenTypes.kwPROTECTED) {
            access = PhpModifier.Access.PROTECTED;
          }
          else if (child.getElementType() == PhpTokenTypes.kwPUBLIC || child.getElementType() == PhpTokenTypes.kwVAR) { // var is alias for public
            access = PhpModifier.Access.PUBLIC;
          }
          else if (child.getElementType() == PhpTokenTypes.kwSTATIC) {
            state = PhpModifier.State.STATIC;
          }
          else if (child.getElementType() == PhpTokenTypes.kwFINAL) {
            abstractness = PhpModifier.Abstractness.FINAL;
          }
          else if (child.getElementType() == PhpTokenTypes.kwABSTRACT) {
            abstractness = PhpModifier.Abstractness.ABSTRACT;
          }
        }
      }
    }
    // Constants are reported as static whatever the modifiers say.
    if (isConstant()) {
      state = PhpModifier.State.STATIC;
    }
    return PhpModifier.instance(access, setAccess, abstractness, state);
  }

  public boolean hasDefaultValue() {
    return getDefaultValuePresentation() != null;
  }

  /**
   * Returns the first direct child of parentElement that isReadonlyKeyword accepts, or null when
   * there is none or the parent is null.
   */
  @Nullable
  public static PsiElement getReadonlyKeyword(@Nullable PsiElement parentElement) {
    if (parentElement == null) {
      return null;
    }
    ASTNode[] children = parentElement.getNode().getChildren(null);
    ASTNode readonlyKeywordNode = ContainerUtil.find(children,
                                                     child -> isReadonlyKeyword(child));
    return readonlyKeywordNode != null ? readonlyKeywordNode.getPsi() : null;
  }

  /**
   * Matches an IDENTIFIER token whose text is "readonly" in any letter case, but rejects it when
   * its PSI parent is a ParameterList.
   */
  public static boolean isReadonlyKeyword(@NotNull ASTNode andOperator) {
    if (!PhpPsiUtil.isOfType(andOperator, PhpTokenTypes.IDENTIFIER) || !"readonly".equalsIgnoreCase(andOperator.getText())) {
      return false;
    }
    PsiElement psi = andOperator.getPsi();
    return psi != null && !(psi.getParent() instanceof ParameterList);
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  /**
   * Without a stub, a missing parent list or modifier list returns false before the class is
   * consulted; otherwise the field is readonly by its own modifier or by its containing class
   * being readonly.
   */
  @Override
  public boolean isReadonly() {
    PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      return stub.isReadonly();
    }

    PhpClassFieldsList parentList = getParentList();
    if (parentList == null) return false;
    PhpModifierList modifierList = parentList.getModifierList();
    if (modifierList == null) return false;
    if (modifierList.hasReadonly()) return true;
    PhpClass phpClass = getContainingClass();
    return phpClass != null && phpClass.isReadonly();
  }

  /**
   * A value exists only when an '=' token is a direct child; the value is then taken to be the
   * first PSI child of the field.
   */
  @Override
  @Nullable
  public PsiElement getDefaultValue() {
    if (getNode().findChildByType(PhpTokenTypes.opASGN) == null) {
      return null;
    }
    return getFirstPsiChild();
  }

  /**
   * Uses the presentation text stored in the stub when available, or computes it from the default
   * value PSI; hasDefaultValue relies on this being non-null.
   */
  @Override
  @Nullable
  public String getDefaultValuePresentation() {
    final NamedStub<?> stub = getGreenStub();
    if (stub != null) {
      return ((PhpFieldStub) stub).getDefaultValuePresentation();
    }
    return ConstantImpl.getValuePresentationInternal(getDefaultValue());
  }

  /**
   * Null when the field sits under anything other than a fields list.
   */
  @Override
  @Nullable
  public PhpClassFieldsList getParentList() {
    return ObjectUtils.tryCast(getParent(), PhpClassFieldsList.class);
  }

  /**
   * The doc comment belongs to the enclosing list, so every field of a grouped declaration such as
   * "public $a, $b;" gets the same comment.
   */
  @Override
  @Nullable
  public PhpDocComment getDocComment() {
    final PhpClassFieldsList parentList = getParentList();
    return parentList != null ? PhpPsiUtil.getDocCommentFor(parentList) : null;
  }

  @Override
  @Nullable
  public PhpClass getContainingClass() {
    return getStubOrPsiParentOfType(PhpClass.class);
  }

  public boolean isWriteAccess() {
    return true;
  }

  /**
   * Joins the class FQN, a dot, a '$' for non-constants and the name: field count in \A\B gives
   * "\A\B.$count", while a field without a class gives "".
   */
  @Override
  @NotNull
  public String getFQN() {
    PhpClass aClass = getContainingClass();
    return aClass != null ? aClass.getFQN() + "." + (isConstant() ? "" : "$") + getName() : "";
  }

  @NotNull
  @Override
  public PhpType getType() {
    // A type from the language map takes precedence over the inferred type of the superclass.
    PhpType type = ParameterImpl.getTypeFromLanguageMap(this);
    return type != null ? type : super.getType();
  }

  /**
   * Lookup order is the language map, then the stub, then the nearest previous sibling that is a
   * type declaration, falling back to PhpType.EMPTY.
   */
  @Override
  public @NotNull PhpType getDeclaredType() {
    PhpType declaredType = ParameterImpl.getTypeFromLanguageMap(this);
    if (declaredType != null) {
      return declaredType;
    }
    PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      return stub.getDeclaredType();
    }

    PhpTypeDeclaration typeHintElement =
      (PhpTypeDeclaration) PhpPsiUtil.getPrevSiblingByCondition(this, PhpTypeDeclaration.class::isInstance);

    return typeHintElement == null ? PhpType.EMPTY : typeHintElement.getType();
  }

  /**
   * Attributes are read from the parent list, stub-aware, and are empty when there is no parent
   * list.
   */
  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    PhpClassFieldsList parent = getParentList();
    Collection<PhpAttribute> attributes = parent != null
                                          ? getAttributesStubAware((PhpClassFieldsListImpl)parent)
                                          : Collections.emptyList();

    return attributes;
  }

  @Override
  public @Nullable PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo() {
    return FunctionImpl.getDeprecationInfoFromAttribute(this);
  }

  public static Set<? extends PhpNamedElement> collectFieldDeclarations(@NotNull PhpPsiElement scope) {
    return getCollectDeclarations(scope, false);
  }

  /**
   * Walks the whole containing class recursively, keeping fields whose isConstant matches the
   * flag; the empty method and function visitors keep the walk out of their bodies. The result is
   * an unordered HashSet, and it is empty when scope has no containing class.
   */
  private static Set<? extends PhpNamedElement> getCollectDeclarations(PhpPsiElement scope, boolean isConstant) {
    final PhpClass myClass = PhpClassImpl.getContainingClass(scope);
    if (myClass == null) {
      return Collections.emptySet();
    }
    final Set<Field> fieldSet = new HashSet<>();
    myClass.acceptChildren(new PhpRecursiveElementVisitor() {

      @Override
      public void visitPhpField(Field f) {
        if (isConstant == f.isConstant()) {
          fieldSet.add(f);
        }
      }

      @Override
      public void visitPhpMethod(Method m) {

      }

      @Override
      public void visitPhpFunction(Function function) {

      }
    });
    return fieldSet;
  }

  public static Set<? extends PhpNamedElement> collectClassConstDeclarations(@NotNull PhpPsiElement scope) {
    return getCollectDeclarations(scope, true);
  }

  @Override
  public @NotNull PhpType getDocType() {
    return getDocType(this);
  }

  public static @NotNull PhpType getDocType(Field field) {
    PhpType res = new PhpType();
    getNativeDocTags(field).forEach(res::add);
    getCustomTags(field.getDocComment()).forEach(res::add);
    return res;
  }

  public static Collection<? extends PhpDocTag> getNativeDocTags(Field field) {
    PhpDocComment docComment = field.getDocComment();
    return docComment instanceof PhpDocCommentImpl ? ((PhpDocCommentImpl)docComment).getVarTags() : Collections.emptyList();
  }

  @Override
  public Collection<PhpDocTag> getDocTags() {
    return ContainerUtil.union(getCustomTags(getDocComment()), getNativeDocTags(this));
  }

  public static @NotNull Collection<PhpDocTag> getCustomTags(@Nullable PhpDocComment docComment) {
    return PhpCustomDocTagTypeProvider.getTypeFromCustomTag(docComment, PhpCustomDocTagTypeProvider::getVarTag);
  }

  /**
   * The type declaration is the nearest previous sibling of type PhpFieldType, or null.
   */
  @Override
  public @Nullable PhpFieldType getTypeDeclaration() {
    return (PhpFieldType)PhpPsiUtil.getPrevSiblingByCondition(this, PhpFieldType.class::isInstance);
  }

  /**
   * Reports true in every case, including when changeFieldType returns early because the parent
   * list is neither CLASS_FIELDS nor CLASS_CONSTANTS.
   */
  @Override
  public boolean updateType(@NotNull PhpType newType) {
    changeFieldType(getProject(), this, newType);
    return true;
  }

  private static void changeFieldType(@NotNull Project project, @NotNull Field field, @NotNull PhpType newType) {
    PhpClassFieldsList fieldsList = field.getParentList();
    if (fieldsList == null || (!PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_FIELDS)
                               && !PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_CONSTANTS))) {
      return;
    }
    String newTypeString = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, newType, field);
    // For "public int $a, $b;" retyping $b to string copies the list, keeps only $b in the copy
    // and retypes it, removes $b and its comma from the original, then inserts the copy after it,
    // giving "public int $a;" followed by "public string $b;". The copy is taken before the
    // removal so that it still contains the field.
    if (PhpHierarchyChecksInspection.isGroupedDeclarations(fieldsList)) {
      PhpClassFieldsList newFieldsList = copyListWithSingleField(field, fieldsList);
      changeFieldType(project, ContainerUtil.getFirstItem(newFieldsList.getFields()), newFieldsList, newTypeString);
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
      fieldsList.getParent().addAfter(newFieldsList, fieldsList);
    }
    else {
      changeFieldType(project, field, fieldsList, newTypeString);
    }
  }

  /**
   * Works on a copy, matching fields by name, so the original list is left untouched; every other
   * field is removed together with its separating comma.
   */
  public static @NotNull PhpClassFieldsList copyListWithSingleField(@NotNull Field field, PhpClassFieldsList fieldsList) {
    PhpClassFieldsList newFieldsList = (PhpClassFieldsList)fieldsList.copy();
    newFieldsList.getFields()
      .stream()
      .filter(f -> !f.getName().equals(field.getName()))
      .forEach(f -> {
        PhpCodeEditUtil.removeStatementWithDelivery(f, PhpTokenTypes.opCOMMA);
      });
    return newFieldsList;
  }

  /**
   * PHP fields list contains fields with same modifiers and types, this method modifies single field according to provided newTypeString
   */
  private static void changeFieldType(@NotNull Project project,
                                      @NotNull Field field,
                                      @NotNull PhpClassFieldsList fieldsList,
                                      @Nullable String newTypeString) {
    // A null newTypeString removes an existing declaration, a non-null one replaces it, and when
    // no declaration exists yet a new one is inserted before the field, followed by a whitespace
    // element.
    PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();
    if (typeDeclaration != null && newTypeString == null) {
      typeDeclaration.delete();
    }
    else
      if (typeDeclaration != null) {
        typeDeclaration.replace(createFieldType(project, newTypeString));
      }
      else if (newTypeString != null) {
        // Constants get a class-constant type element, while properties get a PhpFieldType parsed
        // from text.
        if (field.isConstant()) {
          fieldsList.addBefore(PhpPsiElementFactory.createClassConstantType(project, newTypeString), field);
        }
        else {
          PhpFieldType typeElement = createFieldType(project, newTypeString);
          fieldsList.addBefore(typeElement, field);
        }
        fieldsList.addBefore(PhpPsiElementFactory.createWhiteSpace(project), field);
      }
  }

  /**
   * Parses a dummy class and extracts its field type: for "int" the text is "class A { public int
   * $a; }".
   */
  private static @NotNull PhpFieldType createFieldType(@NotNull Project project, @NotNull String newTypeString) {
    return PhpPsiElementFactory
             .createPhpPsiFromText(project, PhpFieldType.class, "class A { public " + newTypeString + " $a; }");
  }

  @Override
  @NotNull
  public List<PhpPropertyHook> getPropertyHooksList() {
    return getPropertyHooksList(this);
  }

  @ApiStatus.Internal
  protected static List<PhpPropertyHook> getPropertyHooksList(Field field) {
    // Reads hooks from the stub for FieldImpl and PhpPromotedFieldParameterImpl when a green stub
    // exists; otherwise it collects the PSI children of the hooks container.
    PhpNamedStub<?> stub = field instanceof FieldImpl fieldImpl ? (PhpNamedStub<?>)fieldImpl.getGreenStub() : field instanceof PhpPromotedFieldParameterImpl promotedField ? (PhpNamedStub<?>)promotedField.getGreenStub() : null;
    if (stub != null) {
      var hooks = stub.getChildrenByType(PhpStubElementTypes.PROPERTY_HOOK, PhpPropertyHook.ARRAY_FACTORY);
      return Arrays.stream(hooks).toList();
    }
    else {
      return getPropertyHooksListInternal(field);
    }
  }

  private static List<PhpPropertyHook> getPropertyHooksListInternal(@NotNull Field field) {
    return PhpPsiUtil.getChildren(getPropertyHooksContainer(field), PhpPropertyHook.INSTANCEOF);
  }

  /**
   * The container is recognised only as the field's last child of type PROPERTY_HOOKS.
   */
  @Nullable
  @ApiStatus.Internal
  public static PsiElement getPropertyHooksContainer(Field field) {
    PsiElement lastChild = field.getLastChild();
    if (PhpPsiUtil.isOfType(lastChild, PhpElementTypes.PROPERTY_HOOKS)) {
      return lastChild;
    }
    return null;
  }

  /**
   * Without a stub, a field is abstract by its own modifier or by belonging to an interface; with
   * no containing class only the modifier counts.
   */
  @Override
  public boolean isAbstract() {
    PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      return stub.isAbstract();
    }
    PhpClass aClass = getContainingClass();
    if (aClass == null) return getModifier().isAbstract();
    return getModifier().isAbstract() || aClass.isInterface();
  }

  @Override
  public boolean isVirtualProperty() {
    return isVirtualProperty(this);
  }

  /**
   * A property is virtual only when it is not abstract, has at least one hook, has no short set
   * hook, and no hook reads or writes $this with its own name. For the top-level call, every
   * overridden super property must be virtual as well.
   */
  private static boolean isVirtualPropertyInternal(Field field, boolean isChildField) {
    if (field.isAbstract()) return false;

    List<PhpPropertyHook> hooks = field.getPropertyHooksList();
    if (hooks.isEmpty()) return false;

    Ref<Boolean> scopeContainsFieldReference = new Ref<>(false);

    if (ContainerUtil.exists(hooks, it -> it.isShort() && it.getHookType() == PhpPropertyHook.PhpPropertyHookType.SET)) {
      // a short set hook writes the backing value, so the property is not virtual
      return false;
    }
    for (PhpPropertyHook hook : hooks) {
      processPropertyHookControlFlow(hook, field.getName(), scopeContainsFieldReference);
      if (scopeContainsFieldReference.get()) {
        return false;
      }
    }
    if (!isChildField) {
      // The recursive call passes true, so super properties are judged by their own hooks and the
      // hierarchy is walked only from the original field.
      PhpClassHierarchyUtils.processSuperFields((PhpNamedElement)field, (psiNamedElement, superClass, baseClass) -> {
        // a non-virtual super property makes this one non-virtual too, so stop processing
        if (!isVirtualPropertyInternal(psiNamedElement, true)) {
          // The same flag serves as the result, so one non-virtual super property ends the walk
          // and makes the final return false.
          scopeContainsFieldReference.set(true);
          return false;
        }
        return true;
      });
    }

    return !scopeContainsFieldReference.get();
  }

  public static boolean isVirtualProperty(Field field) {
    return isVirtualPropertyInternal(field, false);
  }

  /**
   * Scans the hook's control flow for field accesses through a named variable. The first "$this->"
   * access whose field name equals myFieldName sets result and stops the scan, and accesses
   * without a variable name are skipped.
   */
  private static void processPropertyHookControlFlow(PhpPropertyHook hook, String myFieldName, Ref<Boolean> result) {
    PhpControlFlowUtil.processFlow(hook.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        CharSequence varName = instruction.getVariableName();
        if (varName == null) {
          return true;
        }
        var fieldName = instruction.getFieldName();
        // $this->prop
        if (fieldName.equals(myFieldName) && (varName.equals("this"))) {
          result.set(true);
          return false;
        }
        return true;
      }
    });
  }

  /**
   * The property is asymmetric when a set-operation modifier such as private(set) is present.
   */
  @Override
  public boolean isPropertyWithAsymmetricVisibility() {
    return PhpModifierListImpl.getSetOperationModifierPsiElement(this) != null;
  }

  /**
   * Looks in the parent list's modifier list for FieldImpl and in the parameter itself for a
   * Parameter, and returns the first visibility token that is not a set-operation modifier; for
   * "public private(set)" that is public. A FieldImpl without a parent list yields null.
   */
  public static PsiElement getVisibilityPsi(Field field) {
    PsiElement element = null;
    if (field instanceof FieldImpl fieldImpl) {
      PhpClassFieldsList parentList = fieldImpl.getParentList();
      if (parentList == null) {
        return null;
      }
      element = parentList.getModifierList();
    } else if (field instanceof Parameter) {
      element = field;
    }
    var tokens = PhpPsiUtil.getChildrenOfType(element, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    return ContainerUtil.find(tokens, token -> !PhpModifierListImpl.isSetOperationModifier(token));
  }
}
