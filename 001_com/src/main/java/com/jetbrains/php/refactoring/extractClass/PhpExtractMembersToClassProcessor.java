/*
 * Moves a chosen set of methods and fields out of a PHP class into a newly created class, and
 * leaves the original class delegating to an instance of it. findUsages gathers every reference to
 * the selected members, and preprocessUsages checks them for conflicts and read-only files.
 * performMainRefactoring first rewrites outside usages to go through the delegate. It then
 * rewrites each moved method so that anything left behind is reached through a back-reference
 * field, copies the method, and turns the original into a one-line delegation. Finally it moves
 * the fields, wires up the delegate and back-reference fields, and fixes imports. A shared flag
 * recording whether any moved code needed the back-reference decides whether the new class gets
 * that field and a constructor.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.PhpNameStyle;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Runs as a usage-based refactoring: the base class calls findUsages, then preprocessUsages, then
 * performMainRefactoring with the same usages.
 */
public class PhpExtractMembersToClassProcessor extends PhpExtractClassBaseProcessor {
  /**
   * Members taken from the member infos in their given order; used for membership tests and for
   * ancestor checks that skip usages lying inside moved code.
   */
  @NotNull private final List<PhpClassMember> mySelectedMembersList;
  @NotNull private final PhpClass myContainingClass;
  /**
   * Computed once here; performMainRefactoring creates the delegate field, the back-reference
   * wiring and the imports only when this is true.
   */
  private final boolean myHasDynamicMembers;
  private final boolean myGenerateAccessors;
  /**
   * Field name, in the containing file's variable naming style, through which moved code reaches
   * the containing class; every generated "$this->name->..." rewrite uses it.
   */
  private final String myBackReferenceOnContainingClassName;
  /**
   * Built from the namespace and class name joined with a backslash, then normalized by toFQN;
   * used only to import the new class into the containing class's file.
   */
  @NotNull private final String myTargetClassFqn;

  public PhpExtractMembersToClassProcessor(@NotNull Project project,
                                           @NotNull PhpClass containingClass,
                                           @NotNull List<PhpMemberInfo> memberInfoList,
                                           @NotNull String className,
                                           @NotNull String namespace,
                                           @NotNull PhpFileCreationInfo fileCreationInfo,
                                           boolean generateAccessors) {
    super(project, className, namespace, fileCreationInfo);
    mySelectedMembersList = ContainerUtil.map(memberInfoList, e -> e.getMember());
    myContainingClass = containingClass;
    myHasDynamicMembers = PhpExtractMembersToClassConflicts.hasDynamicMembers(mySelectedMembersList);
    myGenerateAccessors = generateAccessors;
    // super must run first, because generateFieldName falls back to myTargetClassName, which the
    // base constructor sets.
    myBackReferenceOnContainingClassName =
      generateFieldName(CodeStyle.getCustomSettings(myContainingClass.getContainingFile(), PhpCodeStyleSettings.class),
                        myContainingClass.getName());
    myTargetClassFqn = PhpLangUtil.toFQN(myNamespaceName + "\\" + myTargetClassName);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    UsageInfo[] usages = refUsages.get();
    PhpExtractMembersToClassConflicts conflicts = new PhpExtractMembersToClassConflicts(mySelectedMembersList, myContainingClass, myGenerateAccessors);
    // Both checks record their findings inside the conflicts object, and getConflicts later
    // returns them all to showConflicts.
    conflicts.checkConstructor();
    conflicts.checkNonMovedMembersInsideMovedMembers();

    List<PsiFile> affectedFiles = new ArrayList<>();
    for (UsageInfo usageInfo : usages) {
      affectedFiles.add(usageInfo.getFile());
    }
    // The containing class's file is always edited, even when no usage exists, so it is checked as
    // well; the list may hold the same file more than once.
    affectedFiles.add(myContainingClass.getContainingFile());
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(myProject, affectedFiles, true)) return false;

    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // Stops without changes when the class cannot be created; on success myTargetClass is set,
    // which the assert relies on.
    if (!tryToCreateClass()) return;

    assert myTargetClass != null;

    PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(myContainingClass.getContainingFile(), PhpCodeStyleSettings.class);
    // Name of the containing-class field that will hold the new instance, derived from the target
    // class name in the same naming style as the back-reference.
    String delegateName = generateFieldName(settings, myTargetClassName);

    // Usages inside moved members are skipped because they travel with the member. Outside,
    // "$obj->street" becomes "$obj->delegate->street" and "Foo::BAR" becomes "Target::BAR".
    for (UsageInfo usageInfo : usages) {
      PsiElement usageElement = usageInfo.getElement();
      if (usageElement instanceof FieldReference && !isInsideMovedMember(usageElement, mySelectedMembersList)) {
        replaceWithDynamicDelegationAccess(delegateName, (FieldReference)usageElement);
      }
      if (usageElement instanceof ClassConstantReference && !isInsideMovedMember(usageElement, mySelectedMembersList)) {
        replaceWithDelegatedConstantReference((ClassConstantReference)usageElement);
      }
    }

    // Collects class references found in the moved members so that, once they sit in the new file,
    // matching use statements can be added there.
    PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();

    // Shared by the first visitor and processWriteAccess. It becomes true as soon as any moved
    // code is rewritten to go through the back-reference, and then the target gets that field and
    // a constructor, and the delegate is built with $this.
    Ref<Boolean> accessedTargetClassDynamically = new Ref<>(false);

    // Captured before any member is moved, so it still lists every method of the containing class
    // when calls are classified below.
    Collection<Method> containingClassMembers = myContainingClass.getMethods();
    // A fresh conflicts object, used here only to ask whether a field access in a moved method
    // refers to the initial class.
    PhpExtractMembersToClassConflicts conflicts = new PhpExtractMembersToClassConflicts(mySelectedMembersList, myContainingClass, myGenerateAccessors);
    // New members inserted into the target; passed to importReferences so their class references
    // get imported.
    List<PsiElement> addedToTargetClassMembers = new ArrayList<>();
    for (PhpClassMember member : mySelectedMembersList) {
      if (member instanceof Method) {
        resolver.processElement(member);

        // First pass: rewrites reads of fields, calls to methods that stay behind, and bare $this,
        // all inside the still-original method body.
        member.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpFieldReference(FieldReference fieldReference) {
            PsiElement resolvedElement = fieldReference.resolve();
            if (resolvedElement instanceof Field) {
              Field resolvedField = (Field)resolvedElement;
              // Write accesses are left for the second visitor, which may turn a whole assignment
              // into a setter call.
              if (!fieldReference.isWriteAccess() && conflicts.readAccessFromInitialClass(resolvedField, (Method)member)) {
                processReadAccess(fieldReference, resolvedField);
              }
            }
            super.visitPhpFieldReference(fieldReference);
          }

          @Override
          public void visitPhpMethodReference(MethodReference reference) {
            PsiElement resolvedElement = reference.resolve();
            // Only methods that stay in the containing class are redirected; calls to other moved
            // methods keep $this because those methods will exist on the target.
            if (resolvedElement instanceof Method &&
                !mySelectedMembersList.contains(resolvedElement) &&
                containingClassMembers.contains(resolvedElement)) {
              PhpExpression classReference = reference.getClassReference();
              // Static calls and calls without a qualifier are untouched; for example
              // "$this->log()" becomes "$this->back->log()".
              if (classReference != null && !reference.isStatic()) {
                classReference.replace(createBackReferenceOnInitialClass());
                accessedTargetClassDynamically.set(true);
              }
            }
            super.visitPhpMethodReference(reference);
          }

          @NotNull
          private PhpExpression createBackReferenceOnInitialClass() {
            return PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpExpression.class,
                                                             "$this->" + myBackReferenceOnContainingClassName);
          }

          @Override
          public void visitPhpVariable(Variable variable) {
            // Catches $this used on its own, such as "register($this)", which becomes
            // "register($this->back)". The parent checks keep $this inside "$this->field" and
            // inside already rewritten references from being replaced a second time.
            if (PhpLangUtil.isThisReference(variable) &&
                PhpPsiUtil.getParentOfClass(variable, FieldReference.class) == null &&
                PhpPsiUtil.getParentOfClass(variable, MemberReference.class) == null) {
              variable.replace(createBackReferenceOnInitialClass());
              accessedTargetClassDynamically.set(true);
            }
            super.visitPhpVariable(variable);
          }

          // Generates a getter only for a non-public field when accessors were requested and none
          // exists. It then searches again so the result includes the inserted method; the result
          // may still be empty.
          public Method @NotNull [] findOrCreateGetters(@NotNull PhpAccessorsGenerator accessorsGenerator, @NotNull Field resolvedField) {
            Method[] fieldGetters = accessorsGenerator.findGetters();
            if (!resolvedField.getModifier().isPublic() && myGenerateAccessors && fieldGetters.length == 0) {
              PhpAccessorMethodData[] generatorGetters = accessorsGenerator.createGetters(false);
              PhpAccessorMethodData generatedGetter = generatorGetters[0];
              PhpCodeEditUtil.insertClassMemberWithPhpDoc(generatedGetter.getTargetClass(), generatedGetter.getMethod(), generatedGetter.getDocComment());
              fieldGetters = accessorsGenerator.findGetters();
            }
            return fieldGetters;
          }

          // A non-public field that has a getter is read as "$this->back->getX()"; otherwise the
          // access becomes a direct "$this->back->x". Either way the back-reference flag is set.
          public void processReadAccess(FieldReference fieldReference, @NotNull Field resolvedField) {
            PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(resolvedField);
            Method[] fieldGetters = findOrCreateGetters(accessorsGenerator, resolvedField);
            MemberReference fromClassMemberReference;
            if (!resolvedField.getModifier().isPublic() && fieldGetters.length > 0) {
              fromClassMemberReference = PhpPsiElementFactory.createMethodReference(myProject,
                                                                                    "$this->" +
                                                                                    myBackReferenceOnContainingClassName +
                                                                                    "->" +
                                                                                    fieldGetters[0].getName() +
                                                                                    "()");
            }
            else {
              fromClassMemberReference = PhpPsiElementFactory.createFirstFromText(myProject,
                                                                                  FieldReference.class,
                                                                                  "$this->" +
                                                                                  myBackReferenceOnContainingClassName +
                                                                                  "->" +
                                                                                  resolvedField.getName());
            }
            fieldReference.replace(Objects.requireNonNull(fromClassMemberReference));
            accessedTargetClassDynamically.set(true);
          }
        });

        // Second pass, run after reads are rewritten, over assignments whose left side resolves to
        // a field. Compound assignments and multi-assignments are skipped here.
        member.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
            if (assignmentExpression instanceof SelfAssignmentExpression || assignmentExpression instanceof MultiassignmentExpression) return;
            PhpPsiElement variable = assignmentExpression.getVariable();
            if (variable == null) return;
            PsiReference reference = variable.getReference();
            if (!(reference instanceof FieldReference)) return;
            PsiElement resolvedField = reference.resolve();
            if (!(resolvedField instanceof Field)) return;
            if (conflicts.isWriteAccessFromInitialClass((FieldReference)reference, (Field)resolvedField, (Method)member)) {
              processWriteAccess((FieldReference)reference, (Field)resolvedField, accessedTargetClassDynamically);
            }
            super.visitPhpAssignmentExpression(assignmentExpression);
          }
        });

        // The copy is taken after both passes, so it already contains the back-reference rewrites.
        // It is made public so the delegating body left in the containing class can call it.
        Method insertedMethod = PhpMoveClassMemberBase.PhpMoveClassMember.copyAsMethodToTargetClass((Method)member, null, myContainingClass, myTargetClass, mySelectedMembersList);
        PhpChangeSignatureUsageProcessor.updateMethodVisibility(insertedMethod, PhpModifier.Access.PUBLIC.toString());
        addedToTargetClassMembers.add(insertedMethod);
        // The original method stays in place, but its body is replaced with a call forwarded to
        // the copy.
        replaceWithMethodDelegation(delegateName, (Method)member);
      }
      // Fields are moved outright: inserted into the target and deleted from the containing class.
      if (member instanceof Field) {
        resolver.processElement(member);
        addedToTargetClassMembers.add(processFieldDeclaration((Field)member));
      }
    }
    // Looked up after members are inserted; requireNonNull throws if the target has no scope for
    // use statements.
    PhpPsiElement targetClassScopeForUseOperator = Objects.requireNonNull(PhpCodeInsightUtil.findScopeForUseOperator(myTargetClass));
    // With no dynamic members no delegate instance is needed, and outside constant references
    // already name the target class directly.
    if (myHasDynamicMembers) {
      createDelegateField(delegateName, accessedTargetClassDynamically.get());
      if (accessedTargetClassDynamically.get()) {
        // Back-reference field typed with the containing class's short name; no @var doc is
        // requested for it.
        createFieldInClass(Objects.requireNonNull(myContainingClass).getName(), myBackReferenceOnContainingClassName, myTargetClass, false);
        // Produces, for example, "public function __construct(OrderService $orderService){
        // $this->orderService= $orderService; }" in the target class.
        PhpCodeEditUtil.insertClassMember(myTargetClass, PhpPsiElementFactory.createMethod(myProject,
                                                                                           "public function __construct(" +
                                                                                           myContainingClass.getName() +
                                                                                           " $" +
                                                                                           myBackReferenceOnContainingClassName +
                                                                                           "){\n $this->" +
                                                                                           myBackReferenceOnContainingClassName +
                                                                                           "= $" +
                                                                                           myBackReferenceOnContainingClassName +
                                                                                           ";\n" +
                                                                                           "}"));
        // The target file now names the containing class, so that class is imported there unless
        // both share a namespace.
        importClassIfPossible(myContainingClass.getFQN(), Objects.requireNonNull(PhpCodeInsightUtil.findScopeForUseOperator(myTargetClass)));
      }

      // The containing class now names the target class in its field type and "new" expression, so
      // the target is imported there.
      importClassIfPossible(myTargetClassFqn, Objects.requireNonNull(PhpCodeInsightUtil.findScopeForUseOperator(myContainingClass)));
    }
    resolver.importReferences(targetClassScopeForUseOperator, addedToTargetClassMembers);
    optimizeImports(myTargetClass.getContainingFile());

    reformatCreatedFileAndNavigate();
  }

  /**
   * Adds a use statement only when the scope is not already in the class's namespace.
   */
  private void importClassIfPossible(@NotNull String classFqn, PhpPsiElement scope) {
    if(!PhpCodeInsightUtil.isSameNamespace(scope, classFqn)) {
      PhpAliasImporter.insertUseStatement(classFqn, scope);
    }
  }

  /**
   * Acts only when the field reference is the direct child of an assignment with a value. If the
   * value is missing, nothing is rewritten and the flag stays as it was.
   */
  public void processWriteAccess(@NotNull FieldReference fieldReference, @NotNull Field resolvedField,
                                 @NotNull Ref<Boolean> accessedFieldsFromTargetClass) {
    PsiElement parent = fieldReference.getParent();
    if (parent instanceof AssignmentExpression) {
      AssignmentExpression assignmentExpression = (AssignmentExpression)parent;
      PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(resolvedField);
      PhpPsiElement value = assignmentExpression.getValue_2();
      if (value != null) {
        boolean fieldIsPublic = resolvedField.getModifier().isPublic();
        // Public fields never get a generated setter, but existing setters are still looked up.
        Method[] setters = findOrCreateSetters(accessorsGenerator, fieldIsPublic);

        // For a non-public field with a setter, outside destructuring and chained assignment, the
        // whole statement changes. For example, "$this->total = $x + 1" becomes
        // "$this->back->setTotal($x + 1)".
        if (!fieldIsPublic &&
            setters.length > 0 &&
            !PhpExtractMembersToClassConflicts.isInsideArrayDestructuringExpression(fieldReference) &&
            !PhpExtractMembersToClassConflicts.isInsideMultipleAssignmentExpression(fieldReference)) {
          MethodReference accessToMemberInFromClass =
            PhpPsiElementFactory.createMethodReference(myProject,
                                                       "$this->" +
                                                       myBackReferenceOnContainingClassName +
                                                       "->" +
                                                       setters[0].getName() +
                                                       "(" +
                                                       value.getText() +
                                                       ")");
          assignmentExpression.replace(Objects.requireNonNull(accessToMemberInFromClass));
        }
        else {
          // Fallback that keeps the assignment and changes only its left side to
          // "$this->back->total".
          FieldReference referenceToFieldInFromClass = PhpPsiElementFactory.createFirstFromText(myProject, FieldReference.class,
                                                                                                "$this->" + myBackReferenceOnContainingClassName +
                                                                                                "->" + resolvedField.getName());
          fieldReference.replace(Objects.requireNonNull(referenceToFieldInFromClass));
        }
        accessedFieldsFromTargetClass.set(true);
      }
    }
  }

  /**
   * Generates a setter under the same rules as getters: non-public field, accessors requested,
   * none found. It inserts the first generated setter and searches again, so the result may still
   * be empty.
   */
  public Method @NotNull [] findOrCreateSetters(@NotNull PhpAccessorsGenerator accessorsGenerator, boolean fieldIsPublic) {
    Method[] setters = accessorsGenerator.findSetters();
    if (!fieldIsPublic && myGenerateAccessors && setters.length == 0) {
      PhpAccessorMethodData[] generatorSetters = accessorsGenerator.createSetters(false, false);
      PhpCodeEditUtil.insertClassMemberWithPhpDoc(generatorSetters[0].getTargetClass(), generatorSetters[0].getMethod(),
                                                  generatorSetters[0].getDocComment());
      setters = accessorsGenerator.findSetters();
    }
    return setters;
  }

  @NotNull
  private String generateFieldName(PhpCodeStyleSettings settings, @NotNull String name) {
    String generatedDelegateName = ContainerUtil.getFirstItem(
      PhpNameStyle.DECAPITALIZE.withStyle(settings.VARIABLE_NAMING_STYLE).generateNames(PhpNameUtil.splitName(name)));
    return generatedDelegateName != null ? generatedDelegateName : myTargetClassName;
  }

  private void createDelegateField(String delegateName, boolean createInitialClassReference) {
    // Inserts, before the last child of the constructor body (created if missing), a line such as
    // "$this->address = new Address($this);" when the back-reference is needed, or "new Address()"
    // otherwise. Placing it there makes it the last statement of the constructor.
    if (PhpExtractMembersToClassConflicts.hasDynamicMembers(mySelectedMembersList)) {
      Method classConstructor = PhpIntroduceFieldHandler.getOrCreateConstructor(myContainingClass);
      if (classConstructor != null) {
        PsiElement constructorBody = PhpPsiUtil.getChildByCondition(classConstructor, GroupStatement.INSTANCEOF);
        if (constructorBody != null) {
          constructorBody.addBefore(PhpPsiElementFactory.createStatement(myProject,
                                                                         "$this->"+delegateName+" = new "+Objects.requireNonNull(
                                                                           myTargetClass).getName()+"("+
                                                                         (createInitialClassReference ? "$this" : "") +
                                                                         ");"
            ),
                                    constructorBody.getLastChild());
        }
      }
    }

    // The delegate field is declared even if no constructor body was found to initialize it.
    createFieldInClass(Objects.requireNonNull(myTargetClass).getName(), delegateName, myContainingClass, true);
  }

  private void createFieldInClass(String fieldType, String delegateName, PhpClass targetClass, boolean createDocTypeAnnotation) {
    PhpPsiElement delegateField;
    PhpDocComment phpDocTypeAnnotation = null;
    if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(myProject)) {
      delegateField = createDelegateFieldDeclaration(delegateName, fieldType);
    } else {
      delegateField = createDelegateFieldDeclaration(delegateName, null);
      if (createDocTypeAnnotation) {
        phpDocTypeAnnotation = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpDocComment.class, "<?php /** @var "+
                                                                                                         fieldType +
                                                                                                         "*/");
      }
    }
    PhpCodeEditUtil.insertClassMemberWithPhpDoc(targetClass, delegateField, phpDocTypeAnnotation);
  }

  @NotNull
  private PhpPsiElement createDelegateFieldDeclaration(String delegateName, String type) {
    // Private field with no default value; a null type leaves it untyped.
    return PhpPsiElementFactory.createClassField(myProject, PhpModifier.PRIVATE_IMPLEMENTED_DYNAMIC, false, delegateName, null, type);
  }

  /**
   * Keeps the constant name and swaps the qualifier for the target's short name, so "Foo::BAR"
   * becomes "Address::BAR".
   */
  private void replaceWithDelegatedConstantReference(@NotNull ClassConstantReference constantReference) {
    constantReference.replace(PhpPsiElementFactory.createPhpPsiFromText(constantReference.getProject(), ClassConstantReference.class,
                                                                        Objects.requireNonNull(myTargetClass).getName() + "::" + constantReference.getName()));
  }

  /**
   * Only the qualifier changes: "$this->street" becomes "$this->address->street". A reference
   * without a qualifier is left unchanged.
   */
  private void replaceWithDynamicDelegationAccess(@NotNull String delegateName, @NotNull FieldReference fieldReference) {
    PhpExpression classReference = fieldReference.getClassReference();
    if (classReference != null) {
      classReference.replace(
        PhpPsiElementFactory.createPhpPsiFromText(myProject, FieldReference.class,
                                                  classReference.getText() + "->" + delegateName));
    }
  }

  /**
   * Non-strict ancestry, so an element that is itself a selected member also counts as inside.
   */
  static boolean isInsideMovedMember(PsiElement usageElement, @NotNull List<PhpClassMember> membersList) {
    for (PhpClassMember member : membersList) {
      if (PsiTreeUtil.isAncestor(member, usageElement, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses a throwaway function holding the delegation call and grafts its body over the original
   * method's body.
   */
  private void replaceWithMethodDelegation(String delegateName, Method method) {
    GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF);
    assert body != null;

    String dynamicReferenceText = "$this->" + delegateName + "->" + method.getName();
    // Used for static methods, whose copies are called through the target class instead of the
    // delegate field.
    String staticReferenceTest = Objects.requireNonNull(myTargetClass).getName() + "::" + method.getName();
    GroupStatement groupStatement = calculateDelegatedMethodBody(method, dynamicReferenceText, staticReferenceTest);
    Function function = (Function)PhpPsiUtil.getChildByCondition(groupStatement, Function.INSTANCEOF);
    GroupStatement methodDelegation = (GroupStatement)PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
    body.replace(Objects.requireNonNull(methodDelegation));
  }

  @NotNull
  private GroupStatement calculateDelegatedMethodBody(Method method, String dynamicReferenceText, String staticReferenceTest) {
    PhpType type = PhpDocUtil.getReturnType(method);

    return PhpPsiElementFactory.createPhpPsiFromText(myProject, GroupStatement.class,
                                                     "function f(){ \n" +
                                                     (
                                                       type.equals(PhpType.VOID) ? "" : "return ") + (method.getModifier().isStatic()
                                                                                                      ? staticReferenceTest
                                                                                                      : dynamicReferenceText
                                                     ) +
                                                     "(" + Arrays.stream(method.getParameters())
                                                       .map(e -> "$" + e.getName())
                                                       .collect(Collectors.joining(","))
                                                     + ");" +
                                                     "}");
  }

  /**
   * A field declared on its own carries its doc comment to the target, and then the whole
   * declaration and the comment are deleted. In a grouped declaration such as "private $a, $b;"
   * only that field is removed and the doc comment stays.
   */
  private PsiElement processFieldDeclaration(Field field) {
    PsiElement fieldList = PhpMoveClassMemberBase.getFieldListElement(field);
    boolean isSingleFieldList = PhpMoveClassMemberBase.isSingleFieldList(Objects.requireNonNull(fieldList));
    PhpDocComment commentToInsert = isSingleFieldList ? field.getDocComment() : null;
    PsiElement insertedField =
      PhpCodeEditUtil.insertClassMemberWithPhpDoc(Objects.requireNonNull(myTargetClass), PhpMoveClassMemberBase.constructField(field, false, false),
                                                  commentToInsert);
    if(isSingleFieldList) {
      if(commentToInsert != null) {
        commentToInsert.delete();
      }
      fieldList.delete();
    }
    else {
      field.delete();
    }
    return insertedField;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // Lists the selected members as the elements being processed in the usage preview.
    return new UsageViewDescriptor() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return PsiUtilCore.toPsiElementArray(mySelectedMembersList);
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.extract.class.extracting.from.class");
      }

      @Override
      @NotNull
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.make.method.static.references.to.be.changed",
                                 UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    return mySelectedMembersList.stream()
      .flatMap(e -> ReferencesSearch.search(e).findAll().stream())
      .map(UsageInfo::new).toArray(UsageInfo[]::new);
  }
}
