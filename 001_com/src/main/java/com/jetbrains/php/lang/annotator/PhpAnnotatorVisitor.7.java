package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.type.PhpIncompatibleReturnTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  @NotNull private static final PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType()
    .add("\\Traversable").add("\\Iterator");
  private final AnnotationHolder holder;

  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  private static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");

  public static void createErrorAnnotation(AnnotationHolder holder, @Nullable TextRange e, @Nls @NotNull String message, CommonIntentionAction... fixes) {
    if (message == null) {
      $$$reportNull$$$0(67);
    }
    if (fixes == null) {
      $$$reportNull$$$0(68);
    }
    // A missing or zero-length range produces no annotation at all, so callers may pass elements
    // that have no text without checking first.
    if (e == null || e.getLength() == 0) return;
    AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.ERROR, message).range(e);
    // Each fix is wrapped as an intention and attached to the same error annotation.
    for (CommonIntentionAction fix : fixes) {
      builder = builder.withFix(fix.asIntention());
    }
    builder.create();
  }

  /**
   * Convenience overload that annotates the element's whole text range.
   */
  public static void createErrorAnnotation(AnnotationHolder holder, @NotNull PsiElement e, @Nls @NotNull String message, CommonIntentionAction... fixes) {
    if (e == null) {
      $$$reportNull$$$0(69);
    }
    if (message == null) {
      $$$reportNull$$$0(70);
    }
    if (fixes == null) {
      $$$reportNull$$$0(71);
    }
    createErrorAnnotation(holder, e.getTextRange(), message, fixes);
  }

  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    com.jetbrains.php.lang.psi.elements.Function method =
      PhpPsiUtil.getParentOfClass(returnStatement, com.jetbrains.php.lang.psi.elements.Function.class);
    // A getIterator method of a class whose hierarchy includes IteratorAggregate must return
    // something Traversable or Iterator. A value whose type resolves exactly to null is not
    // reported here; the nullability check below handles it.
    if (method instanceof Method && "getIterator".equals(method.getName())) {
      PhpClass containingClass = ((Method)method).getContainingClass();
      PhpIndex index = PhpIndex.getInstance(returnStatement.getProject());
      if (containingClass != null && PhpType.findSuper("\\IteratorAggregate", containingClass.getFQN(), index)) {
        PhpTypedElement returnArgument = ObjectUtils.tryCast(returnStatement.getArgument(), PhpTypedElement.class);
        if (returnArgument != null) {
          PhpType returnArgumentType = returnArgument.getType();
          if (!ITERATOR_TRAVERSABLE_TYPE.isConvertibleFromGlobal(returnStatement.getProject(), returnArgumentType) &&
              !returnArgumentType.global(returnArgument.getProject()).equals(PhpType.NULL)) {
            createErrorAnnotation(holder, returnArgument, PhpBundle.message("returned.by.iterator.aggregate.should.be.traversable"));
          }
        }
      }
    }

    // Return statements outside any function, such as top-level returns, skip the nullability and
    // void checks.
    if (method != null) {
      checkReturnStatementNullability(method, returnStatement, (PhpReturnType)method.getTypeDeclaration());
      checkNoReturnArgumentForVoidFunction(method, returnStatement);
    }
  }


  /**
   * Reports a value returned from a function whose declared type is void. A bare "return;" is
   * allowed.
   */
  private void checkNoReturnArgumentForVoidFunction(@NotNull com.jetbrains.php.lang.psi.elements.Function function, @NotNull PhpReturn returnStatement) {
    if (function == null) {
      $$$reportNull$$$0(72);
    }
    if (returnStatement == null) {
      $$$reportNull$$$0(73);
    }
    PsiElement returnArgument = returnStatement.getArgument();
    if (returnArgument == null) {
      return;
    }

    if (!PhpIncompatibleReturnTypeInspection.isVoidDeclaredType(function)) {
      return;
    }

    List<ModCommandAction> fixes = new ArrayList<>();
    fixes.add(new PhpDeleteElementQuickFix(returnArgument, PhpBundle.message("quickfix.delete.return.argument")));
    ContainerUtil.addIfNotNull(fixes, getChangeReturnTypeFix(function, returnArgument));

    // Property hooks get the error without quick fixes; other functions are offered deletion of
    // the argument and, when possible, a change of the declared return type.
    if (function instanceof PhpPropertyHook) {
      createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.void.function.must.not.return.value"));
    } else {
      createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.void.function.must.not.return.value"),
                            fixes.toArray(ModCommandAction.EMPTY_ARRAY));
    }
  }

  /**
   * Suggests the returned value's type as the new declared type. It returns null for void, for an
   * empty type after unknowns and null are removed, and for a union of several types when the
   * project's language level has no union types. For example, int|string with null removed has
   * size 2, so it needs UNION_TYPES support.
   */
  @Nullable
  private static ModCommandAction getChangeReturnTypeFix(@NotNull com.jetbrains.php.lang.psi.elements.Function function, @Nullable PsiElement returnArgument) {
    if (function == null) {
      $$$reportNull$$$0(74);
    }
    if (returnArgument == null) {
      return null;
    }

    PhpType returnArgumentType = ((PhpTypedElement)returnArgument).getType().global(function.getProject()).filterUnknown();
    PhpType typeWithoutNull = returnArgumentType.filterNull();
    if (!PhpType.VOID.equals(returnArgumentType) &&
        (typeWithoutNull.size() == 1 ||
         (typeWithoutNull.size() > 1 && PhpLanguageFeature.UNION_TYPES.isSupported(function.getProject())))) {
      return new PhpChangeReturnTypeAnnotatorFix(function, returnArgumentType);
    }

    return null;
  }

  /**
   * Flags literal null returns from a function whose declared return type cannot hold null.
   */
  private void checkReturnStatementNullability(@NotNull com.jetbrains.php.lang.psi.elements.Function function,
                                               @NotNull PhpReturn returnStatement,
                                               @Nullable PhpReturnType returnTypeElement) {
    if (function == null) {
      $$$reportNull$$$0(75);
    }
    if (returnStatement == null) {
      $$$reportNull$$$0(76);
    }
    if (returnTypeElement == null) {
      return;
    }

    PhpType returnType = returnTypeElement.getGlobalType();
    // Void, nullable and mixed declarations already accept a bare return or null, so there is
    // nothing to report.
    if (PhpType.intersects(returnType, PhpType.VOID) || returnType.isNullable() || returnType.equals(PhpType.MIXED)) {
      return;
    }

    // Generator-like and iterable declarations are skipped, because the function may be a
    // generator whose return value is not the declared type.
    if (PhpType.intersects(returnType, GENERATOR_TYPE)) {
      return;
    }

    if (PhpType.intersects(returnType, PROBABLY_GENERATOR_TYPE)) {
      return;
    }

    boolean nullablesSupported = PhpLanguageFeature.NULLABLES.isSupported(function.getProject());
    boolean hasNonNullableSuperMethods = hasNonNullableSuperMethods(function);

    // Each branch that contributes to the returned value, for example both arms of a ternary, is
    // checked separately, so only the null branch is marked.
    for (PsiElement returnArgument : PhpIncompatibleReturnTypeInspection.collectArgumentsContributingToReturnType(returnStatement.getArgument())) {
      boolean isNull = PhpLangUtil.isNull(returnArgument);
      // Offer to make the type nullable only when the language level supports nullable types and
      // no overridden super method declares a non-nullable return. Otherwise the fix could break
      // compatibility with the parent, so the error is reported without a fix.
      if (isNull && nullablesSupported && !hasNonNullableSuperMethods) {
        createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"),
                              new PhpMakeReturnTypeNullableFix(returnArgument));
      }
      else if (isNull) {
        createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"));
      }
    }
  }

  /**
   * Only methods can have super methods; plain functions always yield false. The search stops
   * early when the processor returns false, which is read here as "found one".
   */
  private static boolean hasNonNullableSuperMethods(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    if (function == null) {
      $$$reportNull$$$0(77);
    }
    Method method = ObjectUtils.tryCast(function, Method.class);
    if (method == null) return false;
    return !PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) ->
      _lambda$hasNonNullableSuperMethods$48((Method)superMethod, subClass, baseClass));
  }

  @Override
  public void visitPhpFunction(com.jetbrains.php.lang.psi.elements.Function function) {
    super.visitPhpFunction(function);

    if (hasYield(function)) {
      checkCorrectReturnGeneratorType(function);
    }

    checkParametersRedefinition(function);

    // The return type is checked for arrow-function rules and for invalid class names before the
    // by-reference check, which runs even when no type is declared.
    PhpReturnType returnTypeElement = (PhpReturnType)function.getTypeDeclaration();
    if (returnTypeElement != null) {
      if (FunctionImpl.isShortArrowFunction(function)) {
        checkArrowFunctionReturnType(function, returnTypeElement);
      }

      for (ClassReference classReference : returnTypeElement.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }

    checkVoidFunctionReturnByRef(function, returnTypeElement);
  }

  private void checkVoidFunctionReturnByRef(com.jetbrains.php.lang.psi.elements.Function function, PhpReturnType returnTypeElement) {
    final PhpLanguageLevel languageLevel = PhpLanguageLevel.current(function.getProject());

    // Returning by reference is reported for functions with a declared return type from PHP 8.1,
    // and for set hooks from PHP 8.4. For hooks, any & is reported whatever the type; for
    // functions, only a declared void type is.
    if (function instanceof FunctionImpl && returnTypeElement != null && languageLevel.isAtLeast(PhpLanguageLevel.PHP810) ||
        function instanceof PhpPropertyHook && PhpPropertyHook.IS_SET_HOOK.value(function) && languageLevel.isAtLeast(PhpLanguageLevel.PHP840)) {
      PsiElement returnByRef = function.getReturnByReferenceTokenFromAST();
      if ((returnTypeElement != null && returnTypeElement.getType().equals(PhpType.VOID) ||
           function instanceof PhpPropertyHook) &&
          returnByRef != null) {
        holder.newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.message.returning.by.reference.from.void.function.deprecated"))
          .range(returnByRef).withFix(new PhpDeleteElementQuickFix(returnByRef))
          .create();
      }
    }
  }

  /**
   * An arrow function always yields its expression, so a void return type is an error. The fixes
   * are to adopt the expression's type or to delete the type together with its leading colon.
   */
  private void checkArrowFunctionReturnType(@NotNull com.jetbrains.php.lang.psi.elements.Function function, @NotNull PhpReturnType returnTypeElement) {
    if (function == null) {
      $$$reportNull$$$0(78);
    }
    if (returnTypeElement == null) {
      $$$reportNull$$$0(79);
    }
    if (returnTypeElement.getType().global(function.getProject()).equals(PhpType.VOID)) {
      PhpExpression returnArgument = ObjectUtils.tryCast(FunctionImpl.getShortArrowFunctionArgument(function), PhpExpression.class);
      List<CommonIntentionAction> fixes = new ArrayList<>();
      ContainerUtil.addIfNotNull(fixes, getChangeReturnTypeFix(function, returnArgument));
      fixes.add(new PhpDeleteElementQuickFix(returnTypeElement, PhpBundle.message("delete.void.return.type"), PhpTokenTypes.opCOLON));
      createErrorAnnotation(holder,
                            returnTypeElement,
                            PhpBundle.message("short.arrow.function.cannot.return.void"),
                            fixes.toArray(CommonIntentionAction.EMPTY_ARRAY));
    }
  }
  /**
   * Returning false from the yield callback stops the walk at the first yield found, so the
   * function body is traversed no further than needed.
   */
  private static boolean hasYield(com.jetbrains.php.lang.psi.elements.Function function) {
    Ref<Boolean> hasYield = Ref.create(Boolean.FALSE);
    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        hasYield.set(Boolean.TRUE);
        return false;
      }
    });
    return hasYield.get();
  }

  @Override
  public void visitPhpMethod(Method method) {
    super.visitPhpMethod(method);

    // Doc-declared methods have no body of their own and are never checked for yield.
    if ((!(method instanceof PhpDocMethod)) && hasYield(method)) {
      checkCorrectReturnGeneratorType(method);
    }

    ASTNode nameNode = method.getNameNode();
    PhpReturnType returnType = (PhpReturnType)method.getTypeDeclaration();
    final CharSequence name = method.getNameCS();
    if (nameNode != null && returnType != null) {
      boolean isConstructorOrDestructor = PhpLangUtil.equalsMethodNames("__construct", name) || PhpLangUtil.equalsMethodNames("__destruct", name);
      // Constructors and destructors may never declare a return type. __clone may declare one only
      // from PHP 8.0.
      if (isConstructorOrDestructor || (PhpLangUtil.equalsMethodNames("__clone", name) && !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800))) {
        createErrorAnnotation(holder, returnType, PhpBundle.message("return.type.declaration.is.not.allowed"));
      }
    }

    if (method instanceof MethodImpl &&
        PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
        method.getAccess().isPrivate()) {
      ASTNode kwFinalNode = ((MethodImpl) method).getModifierList().getNode().findChildByType(PhpTokenTypes.kwFINAL);
      PsiElement finalKeyword = kwFinalNode != null ? kwFinalNode.getPsi() : null;
      // From PHP 8.0, private final is an error on any private method except a constructor.
      if (finalKeyword != null && method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) {
        createErrorAnnotation(holder, finalKeyword, PhpBundle.message("private.methods.cannot.be.final"), new PhpDeleteElementQuickFix(finalKeyword));
      }
    }
    if (returnType != null) {
      for (ClassReference classReference : returnType.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }

    checkParametersRedefinition(method);

    checkVoidFunctionReturnByRef(method, returnType);
  }

  static boolean isForbiddenEnumMethodName(CharSequence name) {
    return PhpLangUtil.equalsMethodNames("__construct", name) || PhpLangUtil.equalsMethodNames("__destruct", name) ||
           isForbiddenMagicMethodNameForEnum(name);
  }

  /**
   * Among magic methods, enums may declare only __call, __callStatic and __invoke.
   */
  public static boolean isForbiddenMagicMethodNameForEnum(CharSequence name) {
    return PhpLangUtil.isMagicMethod(name) && !"__callStatic".contentEquals(name) && !"__call".contentEquals(name) && !"__invoke".contentEquals(name);
  }

  private void checkParametersRedefinition(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    if (function == null) {
      $$$reportNull$$$0(80);
    }
    if (PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) {
      Parameter[] parameters = function.getParameters();
      if (parameters.length > 1) {
        // With exactly two parameters a direct name comparison is enough; only the second one is
        // flagged, since it is the redefinition.
        if (parameters.length == 2 && parameters[0].getName().equals(parameters[1].getName())) {
          createErrorAnnotation(holder, parameters[1], PhpBundle.message("redefinition.of.parameters.is.not.allowed"));
        }
        else {
          // For three or more parameters, every occurrence after the first of a repeated name is
          // flagged. With names a, b, a, a, the third and fourth parameters get an error and the
          // first does not.
          Set<String> duplicates = new HashSet<>();
          Arrays.stream(parameters)
            .filter(parameter -> !duplicates.add(parameter.getName()))
            .forEach(parameter -> createErrorAnnotation(holder, parameter, PhpBundle.message("redefinition.of.parameters.is.not.allowed")));
        }
      }
    }
  }

  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);

    PhpClass aClass = field.getContainingClass();
    assert aClass != null; //Field doesn't exist without class :-)

    if (field.isConstant()) {
      PsiElement defaultValue = field.getDefaultValue();
      if (defaultValue != null && expressionHasReferenceToConstant(field, defaultValue)) {
        // A self-referencing constant is reported only when no subclass overrides it, because an
        // override changes what the reference resolves to.
        boolean hasOverridingConst = !PhpClassHierarchyUtils.processOverridingMembers(field, PhpClassHierarchyUtils.FALSE_PROCESSOR);
        if (!hasOverridingConst) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("cannot.declare.self.referencing.constant"));
        }
      }
    }

    PsiElement defaultValue = field.getDefaultValue();
    if (defaultValue != null) {
      if (field.isConstant()) {
        // A constant initializer must pass both the constant rules and the field default rules.
        if (!PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue) || !PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("annotation.expression.is.not.allowed.as.class.constant.value"));
        }
        if (PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(field.getProject())) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
      else {
        if (field.isReadonly()) {
          // Readonly properties cannot have a default value. The initialize-in-constructor fix is
          // offered only when the constructor does not already assign the property, so no
          // duplicate assignment is created.
          ModCommandAction[] quickFixes = !PhpClassImpl.getConstructorAssignmentsPerField(aClass).containsKey(field.getName()) ?
                                     new ModCommandAction[] { new PhpInitializePropertyInConstructorQuickFix(defaultValue) } :
                                     ModCommandAction.EMPTY_ARRAY;
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("readonly.property.cannot.have.default.value"), quickFixes);
        }
        else if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue) &&
                 (!(field instanceof PhpPromotedFieldParameterImpl) || isAllowedAsParameterDefaultValue(defaultValue))) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.field.default.value"));
        }

        if (PhpLanguageFeature.PROPERTY_HOOKS.isSupported(field.getProject()) && field.isVirtualProperty()) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.cannot.specify.default.value.for.virtual.hooked.property"),
                                new PhpDumbAwareAnnotatorVisitor.PhpRemoveDefaultValueQuickFix(field));
          // A virtual hooked property stops here, which also skips the set-hook check below.
          return;
        }

        // Promoted parameters are left out of the typed-property default check.
        if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(field.getProject()) && !(field instanceof PhpPromotedFieldParameterImpl)) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
    }

    if (PhpLanguageFeature.PROPERTY_HOOKS.isSupported(field.getProject())) {
      final PhpPropertyHook setHook = ContainerUtil.find(field.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK);
      if (setHook != null) {
        // The set hook's type is compared only when it has exactly one parameter; with zero or
        // several, the rest of the field check is skipped.
        Parameter singleParameter = ContainerUtil.getOnlyItem(Arrays.stream(setHook.getParameters()).toList());
        if (singleParameter == null) return;

        PhpType fieldType = field.getDeclaredType();
        PhpType parameterType = singleParameter.getDeclaredType();
        if (!areParameterHookTypeAndFieldTypeCompatible(fieldType, parameterType, field.getProject())) {
          var paramTypeDeclaration = singleParameter.getTypeDeclaration();
          // When the property itself is untyped, the fixes are to delete the parameter's type or
          // to change the field's type. Otherwise the fix appends the field's type to the
          // parameter's type.
          var quickFixes = paramTypeDeclaration != null && fieldType.isEmpty()
            ? List.of(new PhpDeleteElementQuickFix(paramTypeDeclaration),
                      new PhpChangeFieldTypeToMatchDefaultValueFix(field, singleParameter, fieldType, parameterType))
            : List.of(new PhpAppendFieldDeclaredTypeToHookParameterTypeQuickFix(singleParameter, fieldType, parameterType));

          createErrorAnnotation(holder,
                                singleParameter,
                                PhpBundle.message("php.annotator.set.hook.type.parameter.must.compatible.property.type"),
                                quickFixes.toArray(CommonIntentionAction.EMPTY_ARRAY));
        }
      }
    }
  }

}
