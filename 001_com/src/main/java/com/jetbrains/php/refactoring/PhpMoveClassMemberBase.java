/*
 * Copies fields, constants and methods from their class into a target class or interface, then
 * optionally deletes the originals. `getInstance` picks one of two subclasses by whether the
 * target is an interface. A class target gets full method copies; an interface target gets
 * bodyless declarations. The shared entry point `move(members)` first records the class references
 * the members use. It then rewrites `self`, `parent` and `$this` inside each source method and
 * builds and inserts the copies. Finally it adds the needed imports in the target's scope.
 * `cutAndMove` deletes the originals only after all copies exist, because copying reads the source
 * text and resolves references in the source context. The target class and the access and enum
 * flags are fixed at construction and shared by every call on one instance.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpChangeVisibilityIntentionBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//move field or method from a class into a target class or interface
public abstract class PhpMoveClassMemberBase {
  /**
   * Used to check that a field being removed sits inside a declaration list.
   */
  protected static final Logger LOG = Logger.getInstance(PhpMoveClassMemberBase.class);

  /**
   * Fields and class constants are both wrapped in a list element that can declare several
   * comma-separated members and that owns their shared modifiers and doc comment.
   */
  private static final TokenSet FIELD_LIST_TOKEN_SET = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);
  private static final Condition<PsiElement> FIELD_LIST_CONDITION = element -> {
    ASTNode node = element.getNode();
    IElementType elementType = node == null ? null : node.getElementType();
    return FIELD_LIST_TOKEN_SET.contains(elementType);
  };

  /**
   * Class that receives every copy made by this instance.
   */
  protected PhpClass myTargetClass;
  /**
   * When set, a class target widens private members to protected, and an interface target makes
   * non-public methods public.
   */
  protected boolean myShouldWeakAccess;
  /**
   * When set, constants are recreated as enum cases instead of class constants; the interface
   * variant never sets it.
   */
  protected boolean myMoveConstantsAsEnum;

  /**
   * Used only by the interface variant, so the enum flag keeps its default of false.
   */
  private PhpMoveClassMemberBase(PhpClass targetClass, boolean shouldWeakAccess) {
    myTargetClass = targetClass;
    myShouldWeakAccess = shouldWeakAccess;
  }

  private PhpMoveClassMemberBase(PhpClass targetClass, boolean shouldWeakAccess, boolean moveConstantsAsEnum) {
    myTargetClass = targetClass;
    myShouldWeakAccess = shouldWeakAccess;
    myMoveConstantsAsEnum = moveConstantsAsEnum;
  }

  /**
   * Convenience overload that never turns constants into enum cases.
   */
  @NotNull
  public static PhpMoveClassMemberBase getInstance(@NotNull PhpClass targetClass, boolean shouldWeakAccess) {
    return getInstance(targetClass, shouldWeakAccess, false);
  }

  @NotNull
  public static PhpMoveClassMemberBase getInstance(@NotNull PhpClass targetClass, boolean shouldWeakAccess, boolean moveConstantsAsEnum) {
    // The enum flag is dropped for interface targets.
    if (targetClass.isInterface()) {
      return new PhpMoveClassMemberToInterface(targetClass, shouldWeakAccess);
    }
    else {
      return new PhpMoveClassMember(targetClass, shouldWeakAccess, moveConstantsAsEnum);
    }
  }

  /**
   * Fields are always deleted; methods only when asked; any other member kind is ignored.
   */
  public static void removeMembers(@NotNull List<? extends PhpClassMember> members, final boolean shouldRemoveMethods) {
    for (PhpClassMember member : members) {
      if (member instanceof Field) {
        removeFieldWithPhpDoc(((Field)member));
      }
      else if (shouldRemoveMethods && member instanceof Method) {
        removeFunctionWithPhpDoc((Method)member);
      }
    }
  }

  /**
   * If the field is the only member of its declaration list, the whole statement is removed
   * together with its doc comment; otherwise only the field and one adjacent comma go, so `private
   * $a, $b;` minus `$a` leaves `private $b;`.
   */
  public static void removeFieldWithPhpDoc(Field field) {
    PsiElement fieldList = getFieldListElement(field);
    LOG.assertTrue(fieldList != null);

    if (isSingleFieldList(fieldList)) {
      PsiElement parent = fieldList.getParent();
      PhpDocComment comment = field.getDocComment();
      // The range starts at the doc comment when there is one, so the comment and the list are
      // expected to be siblings under the same parent.
      parent.deleteChildRange(comment == null ? fieldList : comment, fieldList);
    }
    else {
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
    }
  }

  public static void removeFunctionWithPhpDoc(Function function) {
    final PsiElement methodParent = function.getParent();
    if (function instanceof PhpDocMethod) {
      methodParent.getParent().deleteChildRange(methodParent, methodParent);
    }
    else {
      PhpDocComment comment = function.getDocComment();
      methodParent.deleteChildRange(comment != null ? comment : function, function);
    }
  }

  /**
   * Also deletes the originals, because it delegates to `cutAndMove`.
   */
  @NotNull
  public List<PsiElement> move(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    return cutAndMove(members, shouldRemoveMethods);
  }

  /**
   * The access is set on the source members first, so the copies built from them afterwards carry
   * it as well.
   */
  @NotNull
  public List<PsiElement> move(@NotNull final List<PhpClassMember> members,
                               final PhpModifier.Access access,
                                                     boolean shouldRemoveMethods) {
    for (PhpClassMember member : members) {
      changeMemberVisibility(access, member);
    }

    return cutAndMove(members, shouldRemoveMethods);
  }

  /**
   * The new modifier list keeps the member's abstractness and static state and changes only the
   * access.
   */
  private static void changeMemberVisibility(PhpModifier.Access access, PhpClassMember member) {
    final PhpModifier modifier = member.getModifier();
    final PhpModifierList newModifierList = PhpPsiElementFactory.createModifierList(member.getProject(), PhpModifier.instance(access, modifier.getAbstractness(), modifier
                    .getState()));
    PsiElement element = member;
    // A field's modifiers sit on its declaration list, so every field declared in the same list
    // gets the new access too.
    if (member instanceof Field) {
      element = member.getParent();
    }

    PsiElement modifierList = PhpPsiUtil.getChildOfType(element, PhpElementTypes.MODIFIER_LIST);
    if (modifierList instanceof PhpModifierList) {
      PsiElement replace = modifierList.replace(newModifierList);
      // When the original list held no text, as in a method written `function f()` with no
      // visibility keyword, a space is added so the new keyword does not run into the next token.
      if (modifierList.getTextRange().isEmpty()) {
        replace.getParent().addAfter(PhpPsiElementFactory.createWhiteSpace(replace.getProject()), replace);
      }
    }
  }

  /**
   * Class references are collected before any edit, while they still resolve from the source
   * class. After the copies exist they are imported into the target's scope. Every member that is
   * not a `Method` is treated as a `Field`.
   */
  public List<PsiElement> move(final List<PhpClassMember> members) {
    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    referenceResolver.processElements(members);

    boolean hasAbstractMembers = false;
    List<PsiElement> movedMembers = new ArrayList<>();
    for (PhpClassMember member : members) {
      if (member instanceof Method) {
        movedMembers.add(moveMethod((Method) member, members));
        // Once any moved method is abstract, the flag stays true.
        hasAbstractMembers = hasAbstractMembers || ((Method) member).isAbstract();
      }
      else {
        movedMembers.add(moveField((Field) member));
      }
    }

    // A target that is not yet abstract gets an `abstract` keyword before its first child; the
    // keyword is taken from a parsed dummy class text.
    if (hasAbstractMembers && !myTargetClass.isAbstract()) {
      PsiElement abstractClass = PhpPsiElementFactory
              .createFromText(myTargetClass.getProject(), PhpTokenTypes.kwABSTRACT, "abstract class A {}");
      PsiElement child = myTargetClass.getFirstChild();
      if (child != null) {
        myTargetClass.addBefore(abstractClass, child);
      }
    }

    // The scope is where use statements for the imported classes are placed; it is asserted to
    // exist.
    PhpPsiElement scopeHolder = getScopeHolder(myTargetClass);
    referenceResolver.importReferences(scopeHolder, movedMembers);
    return movedMembers;
  }

  @NotNull
  public List<PsiElement> cutAndMove(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    List<PsiElement> movedMembers = move(members);
    removeMembers(members, shouldRemoveMethods);
    return movedMembers;
  }

  @NotNull
  private static PhpPsiElement getScopeHolder(@NotNull PhpClass targetClass) {
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
    assert scopeHolder != null;
    return scopeHolder;
  }

  @NotNull
  protected abstract Method moveMethod(@NotNull Method method, List<PhpClassMember> members);

  @NotNull
  private PsiElement moveField(@NotNull Field field) {
    return addField(myTargetClass, myShouldWeakAccess, field, myMoveConstantsAsEnum);
  }

  /**
   * A textual swap of the first occurrence of the access word in the method text, for example
   * "private function f()" with "private" to "public" gives "public function f()". The whole
   * method is then reparsed and replaced.
   */
  protected void updateMethodAccess(@NotNull Method method, @NotNull String currentAccess, @NotNull String destinationAccess) {
    String methodCode = method.getText().replaceFirst(currentAccess, destinationAccess);
    PsiElement newMethod = PhpPsiElementFactory.createMethod(method.getProject(), methodCode);
    method.replace(newMethod);
  }

  @NotNull
  private static <T extends Function> Method addMethodUp(@NotNull PhpClass clazz,
                                                         @NotNull T method,
                                                         @NotNull String methodCode,
                                                         @Nullable String currentAccess,
                                                         @NotNull String destinationAccess) {
    if (!(method instanceof PhpDocMethod)) {
      if (currentAccess != null) {
        methodCode = methodCode.replaceFirst(currentAccess, destinationAccess);
      }
      return addMethodWithPhpDoc(clazz, method, methodCode);
    }
    else {
      PhpCodeEditUtil.insertDocMethodBeforeClass(clazz, method.getParent());
      return (PhpDocMethod)method;
    }
  }

  /**
   * The doc comment is carried over only when the field was alone in its list, because a shared
   * list's comment describes all of its members.
   */
  @NotNull
  private static PsiElement addField(@NotNull PhpClass clazz, boolean moveUp, @NotNull Field field, boolean moveConstantsAsEnum) {
    PsiElement fieldList = getFieldListElement(field);
    assert fieldList != null;

    final PhpPsiElement newField = constructField(field, moveUp, moveConstantsAsEnum);
    PhpDocComment comment = isSingleFieldList(fieldList) ? field.getDocComment() : null;
    PsiElement insertedField = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newField, comment);
    assert insertedField != null;
    return insertedField;
  }

  /**
   * A default written as `self::X` would point at the target after the move, so it is spelled out
   * with the source class name. In class `Foo`, `$a = self::BAR` yields "Foo::BAR". Every other
   * default is produced by the visibility intention helper.
   */
  public static String getDefaultValueText(@NotNull Field field) {
    ClassConstantReference classConstReference = ObjectUtils.tryCast(field.getDefaultValue(), ClassConstantReference.class);
    PhpClass containingClass = field.getContainingClass();
    if (classConstReference != null && containingClass != null) {
      ClassReference classReference = ObjectUtils.tryCast(classConstReference.getClassReference(), ClassReference.class);
      if (classReference != null && PhpLangUtil.isSelfReference(classReference)) {
        return containingClass.getName() + "::" + classConstReference.getName();
      }
    }
    return PhpChangeVisibilityIntentionBase.getDefaultValueText(field);
  }

  /**
   * With `moveUp`, a private member becomes protected, so `private $x` is recreated as `protected
   * $x`; other accesses are kept. Constants become enum cases when asked, otherwise class
   * constants with a non-null value text. Fields keep their abstractness, static state, readonly
   * flag, default value and declared type text.
   */
  @NotNull
  public static PhpPsiElement constructField(@NotNull Field field,
                                             boolean moveUp,
                                             boolean moveConstantsAsEnum) {
    Project project = field.getProject();
    final PhpModifier modifier = field.getModifier();
    PhpModifier.Access access = modifier.isPrivate() && moveUp ? PhpModifier.Access.PROTECTED : modifier.getAccess();
    // The type is resolved only when the language level supports typed class constants, and only
    // the constant branch uses it.
    final PhpType type = PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(project) ? field.getGlobalType() : null;
    final String typeString = type != null ? PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, type, field) : null;
    final String defaultValueText = getDefaultValueText(field);
    if (field.isConstant()) {
      if (moveConstantsAsEnum) {
        return PhpPsiElementFactory.createEnumCase(project, field.getName(), defaultValueText);
      }
      return PhpPsiElementFactory.createClassConstant(project,
                                                      getNewConstModifier(project, modifier, access),
                                                      field.getName(),
                                                      typeString,
                                                      StringUtil.notNullize(defaultValueText));
    }
    else {
      return PhpPsiElementFactory
              .createClassField(project,
                                PhpModifier.instance(access, modifier.getAbstractness(), modifier.getState()),
                                field.isReadonly(),
                                field.getName(),
                                defaultValueText,
                                getFieldTypeText(field));
    }
  }

  /**
   * The modifier depends on the language level. With final constants supported, the old
   * abstractness is kept. With only constant visibility supported, the constant is marked
   * implemented. On older levels it returns null, so the constant gets no modifier.
   */
  @Nullable
  private static PhpModifier getNewConstModifier(Project project, PhpModifier oldModifier, PhpModifier.Access newAccess) {
    if (PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(project)) {
      return PhpModifier.instance(newAccess, oldModifier.getAbstractness(), PhpModifier.State.DYNAMIC);
    }

    if (PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY.isSupported(project)) {
      return PhpModifier.instance(newAccess, PhpModifier.Abstractness.IMPLEMENTED, PhpModifier.State.DYNAMIC);
    }

    return null;
  }

  @Nullable
  private static String getFieldTypeText(@NotNull Field field) {
    // The field's declared type is a preceding sibling in its declaration list; its text is copied
    // as written, and null means the field is untyped.
    PhpTypeDeclaration typeDeclaration =
            (PhpTypeDeclaration)PhpPsiUtil.getPrevSiblingByCondition(field, PhpTypeDeclaration.class::isInstance);
    return typeDeclaration == null ? null : typeDeclaration.getText();
  }

  @Nullable
  public static PsiElement getFieldListElement(@NotNull Field field) {
    // The search starts at the field itself (not strict) and stops at the nearest field or
    // constant list.
    return PhpPsiUtil.getParentByCondition(field, false, FIELD_LIST_CONDITION);
  }

  public static boolean isSingleFieldList(@NotNull PsiElement fieldList) {
    List<Field> childFields = PhpPsiUtil.getChildren(fieldList, Field.INSTANCEOF);
    // An empty list also counts as single.
    return childFields.size() <= 1;
  }

  @NotNull
  private static Method addMethodWithPhpDoc(@NotNull PhpClass clazz,
                                            @NotNull final Function method,
                                            @NotNull String methodCode) {
    // The code is parsed into a standalone method, then inserted with the original method's doc
    // comment; the result must be a `Method`.
    final Method newMethod = PhpPsiElementFactory.createMethod(clazz.getProject(), methodCode);
    PsiElement insertedMethod = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newMethod, method.getDocComment());
    assert insertedMethod instanceof Method;
    return (Method)insertedMethod;
  }

  /**
   * Handle self, $this, parent references in doc
   */
  public static <T extends Function> T resolvePhpDoc(final T method) {
    // The doc comment of the source method is edited in place, so the text copied later already
    // names concrete classes; a method without a doc comment is returned untouched.
    PhpDocComment doc = method.getDocComment();
    if (doc != null) {
      doc.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpDocType(final PhpDocType type) {
          resolveReferencesInDoc(type, method);
        }
      });
    }
    return method;
  }

  /**
   * Refactor static references like self::test() to the new class name
   * for cases when the class is referenced by a concrete class name
   */
  protected static <T extends Function> T refactorInternalStaticReferences(@NotNull final T method,
                                                                           @Nullable final PhpClass fromClass,
                                                                           final PhpClass targetClass,
                                                                           final List<PhpClassMember> members)
  {
    // Of the member-reference visits, only method references go on into their children, so
    // references inside call arguments such as `self::a(self::b())` are reached too.
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
        refactorInternalStaticReference(fieldReference);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        refactorInternalStaticReference(constantReference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        refactorInternalStaticReference(reference);
        super.visitPhpMethodReference(reference);
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        refactorInternalClassReference(classReference);
      }

      @Override
      public void visitPhpDocType(final PhpDocType type) {
        resolveReferencesInDoc(type, method);
      }

      /**
       * parent and self class references are replaced with the name of the class they resolve to
       *
       * @param reference The class reference to change
       */
      private static void refactorInternalClassReference(@NotNull ClassReference reference) {
        // Class names that qualify a member reference are left to the static-reference rewrite
        // below.
        if (!(reference.getParent() instanceof MemberReference)) {
          final PsiElement element = reference.resolve();
          String classReferenceName = reference.getName();
          if (element != null) {
            final PhpClass resolvedClass = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
            if (resolvedClass != null) {
              final String newName = resolvedClass.getName();
              if (!newName.isEmpty() && classReferenceName != null) {
                // Only `self` and `parent` are replaced with the name of the class they resolve
                // to, so in class `Foo`, `new self()` becomes `new Foo()`.
                if (classReferenceName.equalsIgnoreCase("parent") || classReferenceName.equalsIgnoreCase("self")) {
                  reference.getElement().replace(PhpPsiElementFactory.createClassReference(reference.getProject(), newName));
                }
              }
            }
          }
        }
      }

      // Only static references with an explicit class qualifier are rewritten, such as
      // `self::foo()` or `Foo::BAR`; `$this->x` is left as is.
      private void refactorInternalStaticReference(@NotNull final MemberReference reference) {
        PhpExpression classReferenceExpression = reference.getClassReference();
        PsiElement resolvedMember = reference.resolve();
        if (classReferenceExpression != null && reference.isStatic()) {
          // `self::class` and `parent::class` resolve to no member, so they are mapped to the
          // source class or its superclass.
          resolvedMember = fromClass != null ? refactorClassKeywordReference(reference, resolvedMember, fromClass) : resolvedMember;

          if (resolvedMember != null) {
            PhpClass referencedClass = getContainingClass(resolvedMember);
            if (referencedClass != null) {
              if (classReferenceShouldBeProcessed(referencedClass, classReferenceExpression.getName(), fromClass, targetClass)) {
                if (resolvedMember != method) { //do not change method's own declaration
                  // Only the qualifier's first child, its identifier, is replaced; the member name
                  // after `::` stays.
                  final PsiElement classReferenceIdentifier = classReferenceExpression.getFirstChild();
                  //moved members of the source class are referenced via self, everything else by its class name
                  classReferenceIdentifier.replace(PhpPsiElementFactory.createFromText(
                    reference.getProject(), PhpTokenTypes.IDENTIFIER, newClassReferenceIdentifier(resolvedMember, referencedClass, fromClass, members)));
                }
              }
            }
          }
        }
      }
    });
    return method;
  }

  @NotNull
  private static String newClassReferenceIdentifier(PsiElement resolvedMember,
                                                    PhpClass referencedClass,
                                                    PhpClass fromClass,
                                                    List<PhpClassMember> movedMembers)
  {
    // Moving `foo` and `bar` out of `Foo` keeps `self::bar()` inside `foo` as `self`, while
    // `self::baz()` for an unmoved `baz` becomes `Foo::baz()`. A member of any other class gets
    // that class's name.
    if (movedMembers.contains(resolvedMember) && referencedClass == fromClass) {
      return "self";
    }
    else {
      return referencedClass.getName();
    }
  }

  @Nullable
  private static PhpClass getContainingClass(PsiElement resolvedElement) {
    // Returns null for anything else, and the caller then leaves the reference alone.
    if (resolvedElement instanceof PhpClassMember) {
      return ((PhpClassMember)resolvedElement).getContainingClass();
    }
    else if (resolvedElement instanceof PhpClass) {
      return (PhpClass)resolvedElement;
    }
    return null;
  }

  private static PsiElement refactorClassKeywordReference(MemberReference reference, PsiElement resolvedMember, PhpClass fromClass) {
    // Applies only when nothing resolved and the reference ends in the `class` keyword;
    // `parent::class` in a class with no superclass stays unresolved.
    if (resolvedMember == null && PhpPsiUtil.isOfType(reference.getLastChild(), PhpTokenTypes.kwCLASS)) {
      final PsiElement firstChild = reference.getFirstChild();
      final String firstChildText = firstChild.getText();
      if (firstChildText.equalsIgnoreCase("self")) {
        resolvedMember = fromClass;
      }
      if (firstChildText.equalsIgnoreCase("parent")) {
        resolvedMember = fromClass.getSuperClass();
      }
    }
    return resolvedMember;
  }

  /**
   * A static reference's class qualifier is rewritten when it is parent or self,
   * or refers to the source class, the target class or a superclass of the source class.
   * Nothing is rewritten when the source class is unknown.
   */
  private static boolean classReferenceShouldBeProcessed(@Nullable PhpClass referencedClass,
                                                         @Nullable String name,
                                                         @Nullable PhpClass fromClass,
                                                         PhpClass targetClass)
  {
    if (fromClass == null) {
      return false;
    }

    if (referencedClass != null) {
      return "parent".equalsIgnoreCase(name) ||
             "self".equalsIgnoreCase(name) ||
             referencedClass == fromClass ||
             referencedClass == targetClass ||
             PhpClassHierarchyUtils.isSuperClass(referencedClass, fromClass, true);
    }
    else {
      return true;
    }
  }

  /**
   * Handle self, $this, parent references in doc
   */
  private static void resolveReferencesInDoc(PhpDocType type, Function method) {
    // The source class is taken from the method's own position, so this has to run on the method
    // before it is copied.
    PhpClass fromClass = PhpPsiUtil.getParentOfClass(method, true, PhpClass.class);

    if (fromClass != null) {
      PhpClass parentClass = fromClass.getSuperClass();

      String fromClassName = fromClass.getName();
      String parentClassName = null;
      if (parentClass != null) {
        parentClassName = parentClass.getName();
      }

      // A `$this` type is replaced as a whole; for other types only their identifier token is
      // replaced.
      PsiElement element = type.getText().equalsIgnoreCase("$this") ? type : PhpPsiUtil.getChildOfType(type, PhpDocTokenTypes.DOC_IDENTIFIER);
      if (element != null) {
        if (element.getText().equalsIgnoreCase("self")) {
          // The replacement token is cut from a dummy doc comment, so `@return self` in class
          // `Foo` becomes `@return Foo`.
          element.replace(PhpPsiElementFactory.createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " +
                                                                                                 fromClassName +
                                                                                                 "*/"));
        }

        // `parent` is left unchanged when the source class has no superclass.
        if (element.getText().equalsIgnoreCase("parent") && parentClassName != null) {
          element.replace(PhpPsiElementFactory.createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " +
                                                                                                 parentClassName +
                                                                                                 "*/"));
        }

        if (element.getText().equalsIgnoreCase("$this")) {
          element.replace(PhpPsiElementFactory.createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " +
                                                                                                 fromClassName +
                                                                                                 "*/"));
        }
      }
    }
  }

  /**
   * Handles class targets: the complete method, body included, is copied.
   */
  public static final class PhpMoveClassMember extends PhpMoveClassMemberBase {

    private PhpMoveClassMember(PhpClass targetClass, boolean shouldWeakAccess, boolean moveConstantsAsEnum) {
      super(targetClass, shouldWeakAccess, moveConstantsAsEnum);
    }

    @Override
    @NotNull
    protected Method moveMethod(@NotNull Method method, List<PhpClassMember> members) {
      final PhpModifier.Access access = method.getAccess();
      // Only private methods are widened, and only when weak access is on; the copy then says
      // `protected` while every other access stays as written.
      final String currentAccess =
              myShouldWeakAccess && access.isPrivate()
              ? StringUtil.toLowerCase(access.toString())
              : null;

      // The search is strict, so the enclosing class is found rather than the method itself.
      PhpClass fromClass = PhpPsiUtil.getParentOfClass(method, true, PhpClass.class);
      PhpClass targetClass = myTargetClass;
      return copyAsMethodToTargetClass(method, currentAccess, fromClass, targetClass, members);
    }

    /**
     * Refactor the function being moved
     * replace self, parent, $this references for documentation
     * refactor static references
     */
    @NotNull
    public static Method copyAsMethodToTargetClass(@NotNull Function function, @Nullable String currentAccess, @Nullable PhpClass fromClass,
                                                   PhpClass targetClass, List<PhpClassMember> members)
    {
      // The doc comment is rewritten first, then static references, and only then is the text
      // read; all of these edits land on the source function before it is copied.
      function = resolvePhpDoc(function);
      function = refactorInternalStaticReferences(function, fromClass, targetClass, members);
      // The `protected` access is applied only when `currentAccess` is non-null.
      return addMethodUp(targetClass, function, function.getText(), currentAccess, "protected");
    }
  }

  /**
   * Handles interface targets: only a bodyless signature is added, and constants are never turned
   * into enum cases.
   */
  private static class PhpMoveClassMemberToInterface extends PhpMoveClassMemberBase {
    private static final String DESTINATION_ACCESS = "public";

    PhpMoveClassMemberToInterface(PhpClass clazz, boolean shouldWeakAccess) {
      super(clazz, shouldWeakAccess);
    }

    @NotNull
    @Override
    protected Method moveMethod(@NotNull final Method method, List<PhpClassMember> members) {
      // The declaration is generated from the source method and closed with a semicolon, as an
      // interface method has no body.
      final String methodCode = PhpFunctionCodeGenerator.DECLARATION.generate(method) + ";";

      final PhpModifier.Access access = method.getAccess();
      // Interface methods must be public, so with weak access a non-public method is made public
      // in both the declaration and the source method. This stops the implementer from narrowing
      // the interface method's access.
      final String currentAccess =
              myShouldWeakAccess && !access.isPublic()
              ? StringUtil.toLowerCase(access.toString())
              : null;
      Method declaration = addMethodUp(myTargetClass, method, methodCode, currentAccess, DESTINATION_ACCESS);
      // The source method is rewritten only after its declaration has been generated and inserted.
      if (currentAccess != null) {
        updateMethodAccess(method, currentAccess, DESTINATION_ACCESS);
      }
      return declaration;
    }
  }
}
