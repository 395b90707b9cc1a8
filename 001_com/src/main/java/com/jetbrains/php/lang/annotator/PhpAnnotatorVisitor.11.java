package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpExchangeExtendsImplementsQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  @NotNull
  private static CommonIntentionAction @NotNull [] getUnionTypeFixes(PsiElement quest, boolean nullReferenceExists) {
    ModCommandAction deleteQuestionMark = new PhpDeleteElementQuickFix(quest, PhpBundle.message("quick.fix.delete", "?"))
      .withPresentation(presentation -> presentation.withPriority(PriorityAction.Priority.LOW));

    // When null is already part of the type, only deleting the question mark is offered.
    // Otherwise, converting to a union with null is offered as well.
    CommonIntentionAction[] actions = nullReferenceExists
                    ? new CommonIntentionAction[]{deleteQuestionMark}
                    : new CommonIntentionAction[]{deleteQuestionMark, new PhpReplaceNullableNotationWithNullAsPartOfUnionType(quest)};
    if (actions == null) {
      $$$reportNull$$$0(123);
    }
    return actions;
  }

  private static boolean isVoid(@Nullable ClassReference classReference) {
    if (classReference == null) {
      return false;
    }
    return PhpType.VOID.equals(classReference.resolveLocalType());
  }

  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    super.visitPhpReturnType(returnType);
    for (ClassReference classReference : returnType.getClassReferences()) {
      // This is checked for each class reference, so every void reference in a nullable type gets
      // its own annotation.
      if (returnType.isNullable() && isVoid(classReference)) {
        createErrorAnnotation(
          holder, returnType, PhpBundle.message("void.type.cannot.be.nullable"),
          new PhpDeleteElementQuickFix(returnType.getFirstChild(), PhpBundle.message("make.non.nullable"))
        );
      }
      // static as a return type is accepted in type code fragments and anywhere inside a class. It
      // is rejected only in functions outside any class.
      if (!(returnType.getContainingFile() instanceof PhpTypeCodeFragment) && isStaticKeywordClassReference(classReference)) {
        if (PhpPsiUtil.getParentOfClass(returnType, PhpClass.class) == null) {
          createErrorAnnotation(
            holder, returnType, PhpBundle.message("cannot.use.static.as.function.return.type.declaration")
          );
        }
      }
    }
  }

  public static boolean isStaticKeywordClassReference(ClassReference classReference) {
    return classReference != null && PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpTokenTypes.kwSTATIC);
  }

  private static boolean isCompatible(@NotNull Project project, String parameterType, @NotNull PhpType defaultValueType, boolean strict, boolean isComputableCompileTimeDefaultValue) {
    if (project == null) {
      $$$reportNull$$$0(124);
    }
    if (defaultValueType == null) {
      $$$reportNull$$$0(125);
    }
    // The strict comparison is used when strict is set or the default can be computed at compile
    // time, and the parameter type is a non-extendable primitive or some default type fails the
    // lambda's test.
    if ((strict || isComputableCompileTimeDefaultValue) &&
        (PhpType.isNotExtendablePrimitiveType(parameterType) ||
         !ContainerUtil.all(defaultValueType.getTypes(), t -> _lambda$isCompatible$71(t)))) {
      return isCompatibleStrict(parameterType, defaultValueType);
    }
    // a string default value is never accepted for a numeric parameter
    if (("\\float".equals(parameterType) || "\\int".equals(parameterType)) && PhpType.intersects(PhpType.STRING, defaultValueType)) {
      return false;
    }
    // The remaining cases fall back to convertibility, which uses the project index to resolve
    // class types.
    return new PhpType().add(parameterType).isConvertibleFrom(defaultValueType, PhpIndex.getInstance(project));
  }

  public static boolean isComputableCompileTimeDefaultValue(@NotNull PsiElement defaultValue) {
    if (defaultValue == null) {
      $$$reportNull$$$0(126);
    }
    // Every expression found must be computable at compile time; when none is found, the result is
    // true.
    return ContainerUtil.all(PhpPsiUtil.findChildrenNonStrict(defaultValue, PhpExpression.class), it -> isComputableCompileTime(it));
  }

  private static boolean isComputableCompileTime(@NotNull PsiElement defaultValue) {
    if (defaultValue == null) {
      $$$reportNull$$$0(127);
    }
    // Among constant references, only true, false and null count. Class constant references and
    // new expressions never count.
    return
      (!(defaultValue instanceof ConstantReference) || PhpLangUtil.isTrue(defaultValue) || PhpLangUtil.isNull(defaultValue) || PhpLangUtil.isFalse(defaultValue)) &&
      !(defaultValue instanceof ClassConstantReference) &&
      !(defaultValue instanceof NewExpression);
  }

  private static boolean isCompatibleStrict(String parameterType, @NotNull PhpType defaultValueType) {
    if (defaultValueType == null) {
      $$$reportNull$$$0(128);
    }
    // A default typed mixed is always accepted.
    if (PhpType.intersects(defaultValueType, PhpType.MIXED)) return true;
    boolean isFloat = "\\float".equals(parameterType);
    // Array and iterable parameters accept a default when any one of its types passes the lambda's
    // test.
    if (
      (PhpType.isArray(parameterType) || "\\iterable".equals(parameterType)) &&
      ContainerUtil.exists(defaultValueType.getTypes(), t -> _lambda$isCompatibleStrict$72(t))
    ) {
      return true;
    }
    // A float parameter also accepts int defaults, so a default of 1 for a float passes; every
    // other type needs a direct intersection.
    return PhpType.intersects(isFloat ? PhpType.FLOAT_INT : new PhpType().add(parameterType), defaultValueType);
  }

  private void checkInvalidClassName(@Nullable ClassReference element) {
    // Only names in the root namespace are checked against reserved class names.
    if (element != null && "\\".equals(element.getImmediateNamespaceName())) {
      String type = element.getText();
      if (PhpLangUtil.isPhpReservedClassName(PhpLangUtil.toName(type))) {
        createErrorAnnotation(holder, element, PhpBundle.message("annotator.invalid.class.name", type));
      }
    }
  }

  @Override
  public void visitPhpGoto(PhpGoto element) {
    super.visitPhpGoto(element);

    Finally finallyStatement = PhpPsiUtil.getParentOfClass(element, true, Finally.class);

    for (ResolveResult resolveResult : element.multiResolve(false)) {
      PsiElement targetLabel = resolveResult.getElement();
      PsiElement targetFinally = PhpPsiUtil.getParentOfClass(targetLabel, true, Finally.class);

      // A label inside a different finally than the goto's own is a jump into that block. Only
      // when that is not the case, and the goto itself sits in a finally, is leaving the block
      // checked. Each resolve result is checked, so several targets can give several annotations.
      if (targetFinally != null && targetFinally != finallyStatement) {
        createErrorAnnotation(holder, element, PhpBundle.message("jump.into.a.finally.block.is.disallowed"));
      }
      else if (finallyStatement != null) {
        checkJumpOutOfFinallyStatement(holder, finallyStatement, element, targetLabel);
      }
    }
  }

  static void checkJumpOutOfFinallyStatement(@NotNull AnnotationHolder holder, @Nullable Finally finallyStatement, @Nullable PsiElement jumpFrom, @Nullable PsiElement jumpTo) {
    if (holder == null) {
      $$$reportNull$$$0(129);
    }
    // The ancestor test is strict, so a target inside the same finally is allowed. A null target
    // or a null finally reports nothing.
    if (jumpTo != null && finallyStatement != null && !PsiTreeUtil.isAncestor(finallyStatement, jumpTo, true)) {
      createErrorAnnotation(holder, jumpFrom, PhpBundle.message("annotator.jump.out.of.finally"));
    }
  }

  static void checkMemberModifiers(@NotNull PhpClassMember member, @NotNull PhpModifierList modifierList, AnnotationHolder holder) {
    if (member == null) {
      $$$reportNull$$$0(130);
    }
    if (modifierList == null) {
      $$$reportNull$$$0(131);
    }
    ASTNode[] nodes = modifierList.getNode().getChildren(null);
    int staticMod = 0, visibilityMod = 0, visibilityWriteMod = 0, abstractnessMod = 0, finalityMod = 0, readonlyMod = 0;
    PhpClass containingClass = member.getContainingClass();
    PhpModifier modifier = member.getModifier();
    boolean isInterface = containingClass != null && containingClass.isInterface();
    Project project = member.getProject();
    for (ASTNode node : nodes) {
      IElementType type = node.getElementType();
      // Children that are neither variable modifiers nor a readonly keyword are skipped and are
      // not counted.
      if (!PhpTokenTypes.tsVARIABLE_MODIFIERS.contains(type) && !isReadonlyKeyword(project, node)) {
        continue;
      }
      boolean isClassConstant = member instanceof Field && ((Field)member).isConstant();
      if (type == PhpTokenTypes.kwSTATIC) {
        staticMod++;
        if (member instanceof Field field && (
          PhpLanguageFeature.PROPERTY_HOOKS.isSupported(project) && field.hasPropertyHooksContainer())) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.cannot.declare.hooks.for.static.property"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }
        if (isClassConstant) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.modifier.is.not.allowed.here"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }
        // requireNonNull assumes that a class reporting isReadonly always carries a readonly
        // keyword. The fix deletes that class keyword, not the static one.
        if (containingClass != null && member instanceof Field && containingClass.isReadonly()) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("cannot.declare.static.properties.in.readonly.class"),
                                new PhpDeleteElementQuickFix(Objects.requireNonNull(FieldImpl.getReadonlyKeyword(containingClass))));
        }
        // Property hooks take no static, abstract, readonly or visibility modifiers; each such
        // keyword gets its own error.
        if (member instanceof PhpPropertyHook) {
          registerModifierErrorOnPropertyHook(node.getPsi(), "static", holder);
        }
      } else if (type == PhpTokenTypes.kwABSTRACT) {
        if (member instanceof Field field) {
          // Abstract and final on properties are accepted only from 8.4 on. On older levels every
          // such keyword is an error, with a quick fix that switches the level.
          if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP840)) {
            if (isInterface) {
              createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.property.in.interface.cannot.be.explicitly.abstract"),
                                    new PhpDeleteElementQuickFix(node.getPsi()));
            } else if (!field.hasPropertyHooksContainer()) {
              createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.only.hooked.properties.may.be.declared.abstract"),
                                    new PhpDeleteElementQuickFix(node.getPsi()),
                                    new PhpAddPropertyHooksQuickFix(field));
            } else if (field.getModifier().isPrivate()) {
              createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.property.cannot.be.both.abstract.and.private"),
                                    new PhpDeleteElementQuickFix(node.getPsi()));
            }
            List<PhpPropertyHook> hooksList = field.getPropertyHooksList();
            // An empty hook list is skipped, so this reports only when hooks exist and every one
            // of them meets the lambda's condition.
            if (!hooksList.isEmpty() && ContainerUtil.all(hooksList, it -> _lambda$checkMemberModifiers$73(it))) {
              createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.abstract.property.must.specify.at.least.one.hook"),
                                    new PhpDeleteElementQuickFix(node.getPsi()));
            }
          }
          else {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("fields.cannot.be.declared.abstract"),
                                  new PhpDeleteElementQuickFix(node.getPsi()),
                                  new PhpSwitchLanguageLevelModCommandAction(project, PhpLanguageLevel.PHP840));
          }
        } else if ((finalityMod > 0 || isInterface || (modifier.isPrivate() && (containingClass == null || !containingClass.isTrait())))) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("abstract.modifier.is.not.allowed.here"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        } else if (member instanceof PhpPropertyHook) {
          registerModifierErrorOnPropertyHook(node.getPsi(), "abstract", holder);
        }
        // This is counted even when an error was just reported, so a later final keyword still
        // sees the abstract and the duplicate check still works.
        abstractnessMod++;
      } else if (type == PhpTokenTypes.kwFINAL) {
        if (member instanceof Field && !((Field)member).isConstant()) {
          if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP840)) {
            if (isInterface) {
              createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.property.in.interface.cannot.be.final"),
                                    new PhpDeleteElementQuickFix(node.getPsi()));
            }
            else if (member.getModifier().isPrivate()) {
              createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.property.cannot.be.both.final.and.private"),
                                    new PhpDeleteElementQuickFix(node.getPsi()));
            }
          }
          else {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("fields.cannot.be.declared.final"),
                                  new PhpDeleteElementQuickFix(node.getPsi()),
                                  new PhpSwitchLanguageLevelModCommandAction(project, PhpLanguageLevel.PHP840));
          }
        }
        else if ((abstractnessMod > 0 || isInterface) && !isClassConstant) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("final.modifier.is.not.allowed.here"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        } else if (isClassConstant && modifier.isPrivate() && PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(project)) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("private.constant.cannot.be.final"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        } else if (member instanceof PhpPropertyHook hook && hook.getModifier().isPrivate()) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.property.hook.cannot.be.both.final.and.private"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        } else if (member instanceof PhpPropertyHook hook && hook.isAbstract()) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.property.hook.cannot.be.both.abstract.and.final"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }
        finalityMod++;
      } else if (isReadonlyKeyword(project, node)) {
        if (member instanceof Field field && (
          PhpLanguageFeature.PROPERTY_HOOKS.isSupported(project) && field.hasPropertyHooksContainer())) {
          String message = PhpBundle.message("php.annotator.hooked.properties.cannot.be.readonly");
          createErrorAnnotation(holder, node.getPsi(), message, new PhpDeleteElementQuickFix(node.getPsi()));
        }
        // hasStatic looks at the whole list, so readonly is flagged whether static comes before or
        // after it.
        if (modifierList.hasStatic()) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.property.cannot.be.readonly"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }
        if (member instanceof PhpPropertyHook) {
          registerModifierErrorOnPropertyHook(node.getPsi(), "readonly", holder);
        }
        readonlyMod++;
      } else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        // In an interface, only plain private or protected is rejected. The set-operation form is
        // exempt from this rule.
        if (isInterface && (PhpTokenTypes.kwPRIVATE == type || PhpTokenTypes.kwPROTECTED == type)
              && !PhpModifierListImpl.isSetOperationModifier(node)) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("access.type.for.interface.member.must.be.omitted"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }

        if (member instanceof PhpPropertyHook) {
          registerModifierErrorOnPropertyHook(node.getPsi(), type.toString(), holder);
        }
        // Set-visibility modifiers such as private(set) are counted apart from plain visibility.
        // That way "public private(set)" is not reported as a duplicate, while two set modifiers
        // still are.
        if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(project) && member instanceof Field field &&
            PhpModifierListImpl.isSetOperationModifier(node)) {
          PhpModifier.Access setAccess = modifier.getSetAccess();
          // A set access weaker than the read access is an error. A null set access means there is
          // no asymmetric visibility, so nothing is compared.
          if (setAccess != null && setAccess.isWeakerThan(modifier.getAccess())) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("php.annotator.visibility.of.property.must.not.be.weaker.than.set.visibility"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          checkIfAsymmetricVisibilityPropertyIsVirtualAndReadOrWriteOnly(field, node.getPsi(), holder);
          visibilityWriteMod++;
        } else {
          visibilityMod++;
        }
      }
      // The check runs after every modifier rather than once at the end, so a repeated modifier is
      // flagged on its second and each later occurrence. For example, "static static static" gives
      // two annotations, one on each extra keyword.
      if (staticMod > 1 || abstractnessMod > 1 || finalityMod > 1 || visibilityMod > 1 || readonlyMod > 1 || visibilityWriteMod > 1) {
        createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("multiple.modifiers.are.not.allowed"),
                              new PhpDeleteElementQuickFix(node.getPsi()));
      }
    }
  }

  private static void checkReadonlyHookedProperty(@NotNull Field field, AnnotationHolder holder, Project project) {
    if (field == null) {
      $$$reportNull$$$0(132);
    }
    if (PhpLanguageFeature.PROPERTY_HOOKS.isSupported(project) && field.hasPropertyHooksContainer()) {
      PsiElement readonlyKw = FieldImpl.getReadonlyKeyword(field);
      // A hooked property without a readonly keyword needs no annotation.
      if (readonlyKw == null) {
        return;
      }
      String message = PhpBundle.message("php.annotator.hooked.properties.cannot.be.readonly");
      createErrorAnnotation(holder, readonlyKw, message, new PhpDeleteElementQuickFix(readonlyKw));
    }
  }

  private static void checkIfAsymmetricVisibilityPropertyIsVirtualAndReadOrWriteOnly(Field field, PsiElement node, AnnotationHolder holder) {
    PhpModifier modifiers = field.getModifier();
    // Only virtual properties with a set access are checked here.
    if (modifiers.getSetAccess() != null && field.isVirtualProperty()) {
      // Refs are used because the super-field callback updates these flags.
      Ref<Boolean> hasSetHook = new Ref<>(ContainerUtil.find(field.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK) != null);
      Ref<Boolean> hasGetHook = new Ref<>(ContainerUtil.find(field.getPropertyHooksList(), PhpPropertyHook.IS_GET_HOOK) != null);
      // When both hooks are declared locally, there is no need to walk the parents.
      if (hasGetHook.get() && hasSetHook.get()) {
        return;
      }
      // hooks declared on overridden properties count as well
      PhpClassHierarchyUtils.processSuperFields(field, (superField, superClass, baseClass) ->
        _lambda$checkIfAsymmetricVisibilityPropertyIsVirtualAndReadOrWriteOnly$74(hasSetHook, hasGetHook, superField, superClass, baseClass));
      // The set hook is tested first, so a property with neither hook gets the read-only message.
      if (!hasSetHook.get()) {
        createErrorAnnotation(holder, node, PhpBundle.message("php.annotator.read.only.virtual.property.must.not.specify.asymmetric.visibility"),
                              new PhpDeleteElementQuickFix(node));
      }
      else if (!hasGetHook.get()) {
        createErrorAnnotation(holder, node, PhpBundle.message("php.annotator.write.only.virtual.property.must.not.specify.asymmetric.visibility"),
                              new PhpDeleteElementQuickFix(node));
      }
    }
  }

  private static void registerModifierErrorOnPropertyHook(PsiElement psi, String modifier, AnnotationHolder holder) {
    createErrorAnnotation(holder, psi, PhpBundle.message("php.annotator.cannot.use.the.0.modifier.on.a.property.hook", modifier),
                          new PhpDeleteElementQuickFix(psi));
  }

  public static boolean isReadonlyKeyword(@NotNull Project project, @NotNull ASTNode node) {
    if (project == null) {
      $$$reportNull$$$0(133);
    }
    if (node == null) {
      $$$reportNull$$$0(134);
    }
    return PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project) && FieldImpl.isReadonlyKeyword(node);
  }

  private void checkClassRefsOfAppropriateType(PhpClass clazz, boolean expectingInterfaces, @NotNull List<? extends ClassReference> referenceElements) {
    if (referenceElements == null) {
      $$$reportNull$$$0(135);
    }
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      // Unresolved references and references that resolve to something other than a class are
      // skipped silently.
      if (!(element instanceof PhpClass)) continue;
      // The quick fix moves the reference between the extends and implements lists of clazz.
      if (((PhpClass)element).isInterface() != expectingInterfaces) {
        createErrorAnnotation(
          holder, classRef, PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"),
          new PhpExchangeExtendsImplementsQuickFix(clazz, classRef)
        );
      }
    }
  }
}
