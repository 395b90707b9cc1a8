package com.jetbrains.php.lang.annotator;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  @NotNull
  private static final Condition<PsiElement> NOT_ALLOWED_STATEMENT = Conditions.or(ControlStatement.INSTANCEOF,
                                                                                   Try.class::isInstance);
  private final AnnotationHolder holder;

  /**
   * Returns false when exactly one of the two types is empty. Primitive members of the field type
   * must all appear in the parameter type; non-primitive members must be accepted by the
   * parameter's non-primitive part.
   */
  public static boolean areParameterHookTypeAndFieldTypeCompatible(PhpType fieldType, PhpType parameterType, Project project) {
    if (fieldType.isEmpty() != parameterType.isEmpty()) {
      return false;
    }
    // Keeps only the non-extendable primitive members; filterOut drops everything that is not such
    // a primitive.
    PhpType fieldPrimitiveType = fieldType.filterOut(it -> !PhpType.isNotExtendablePrimitiveType(it));
    PhpType parameterPrimitiveType = parameterType.filterOut(it -> !PhpType.isNotExtendablePrimitiveType(it));
    // Every primitive the field can hold must be accepted by the parameter, so a field
    // "int|string" with a parameter "int" fails here.
    if (!parameterPrimitiveType.getTypes().containsAll(fieldPrimitiveType.getTypes())) {
      return false;
    }

    PhpType fieldNonPrimitiveType = fieldType.filterOut(PhpType::isNotExtendablePrimitiveType);
    PhpType parameterNonPrimitiveType = parameterType.filterOut(PhpType::isNotExtendablePrimitiveType);

    // A field holding class types cannot be matched by a parameter that declares only primitives.
    if (parameterNonPrimitiveType.isEmpty() && !fieldNonPrimitiveType.isEmpty()) {
      return false;
    }

    // Strips the self-class signature from the field's class types so they compare as plain class
    // names against the parameter type.
    fieldNonPrimitiveType = PhpType.fromStrings(ContainerUtil.map(fieldNonPrimitiveType.getTypes(), PhpTypeSignatureKey.SELF_CLASS::unsign));

    // An unresolved or non-object parameter type accepts every field class type; otherwise each
    // field class, made plural, must be convertible to the parameter type.
    return ContainerUtil.and(fieldNonPrimitiveType.getTypes(),
                             it -> !parameterNonPrimitiveType.filterUnresolved().isObjectOrObjectLike(project) ||
                                   parameterNonPrimitiveType.isConvertibleFrom(PhpType.pluralise(it), project));
  }

  /**
   * Walks the whole expression tree and matches only references whose first resolve target is this
   * very constant, not just one with the same name.
   */
  private static boolean expressionHasReferenceToConstant(@NotNull Field constant, @NotNull PsiElement expression) {
    return SyntaxTraverser.psiTraverser(expression).filter(ClassConstantReference.class)
      .filter(e -> Objects.equals(e.getName(), constant.getName()))
      .filter(e -> constant.equals(e.multiResolve(false).stream().findFirst().map(ResolveResult::getElement).orElse(null)))
      .isNotEmpty();
  }

  /**
   * Reports nothing when the default is untyped, the property is untyped or mixed, or the default
   * already fits the declared type.
   */
  private void checkTypedPropertyDefaultValue(@NotNull Field field, @NotNull PsiElement defaultValue) {
    if (!(defaultValue instanceof PhpTypedElement)) {
      return;
    }
    PhpType declaredType = field.getDeclaredType();
    if (declaredType.isEmpty() || declaredType.equals(PhpType.MIXED)) {
      return;
    }

    if (isPropertyDefaultValueTypeCompatible(field, declaredType, defaultValue)) {
      return;
    }

    // A null from getCompatibleType still yields the error, just without type-changing fixes.
    PhpType defaultValueType = ((PhpTypedElement)defaultValue).getGlobalType();
    PhpType type = getCompatibleType(declaredType, defaultValueType);

    createIncompatibleDefaultValueAnnotation(holder, field, declaredType, defaultValue,
                                             getChangeFieldTypeFixes(field, defaultValue, declaredType, type));
  }

  /**
   * Changing the type of a member that overrides or is overridden would break the hierarchy, and
   * intersection types are not offered fixes, so both return no fixes.
   */
  private static CommonIntentionAction[] getChangeFieldTypeFixes(@NotNull Field field,
                                                                 @NotNull PsiElement defaultValue,
                                                                 @NotNull PhpType declaredType,
                                                                 @Nullable PhpType type) {
    if (type == null || isInsideHierarchy(field) || declaredType.hasIntersectionType()) return IntentionAction.EMPTY_ARRAY;
    Function<PhpType, PhpChangeTypeToMatchDefaultValueFix> quickFixFactory =
      newType -> new PhpChangeFieldTypeToMatchDefaultValueFix(field, defaultValue, declaredType, newType);

    return getChangeTypeFixes(defaultValue, declaredType, type, quickFixFactory);
  }

  private static CommonIntentionAction[] getChangeParameterTypeFixes(@NotNull Parameter parameter,
                                                                     @NotNull PsiElement defaultValue,
                                                                     @NotNull PhpType declaredType,
                                                                     @Nullable PhpType type) {
    if (type == null) return IntentionAction.EMPTY_ARRAY;

    Method method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    // Parameters of a method inside a hierarchy get no fixes; an intersection declared type gets
    // none in either case.
    if (method != null && isInsideHierarchy(method) || declaredType.hasIntersectionType()) return IntentionAction.EMPTY_ARRAY;

    Function<PhpType, PhpChangeTypeToMatchDefaultValueFix> quickFixFactory =
      newType -> new PhpChangeParameterTypeToMatchDefaultValueFix(defaultValue, declaredType, newType);

    return getChangeTypeFixes(defaultValue, declaredType, type, quickFixFactory);
  }

  /**
   * Builds up to three fixes: the generalised default type, the union of declared and default
   * types, and that union generalised when it holds false or true.
   */
  private static CommonIntentionAction[] getChangeTypeFixes(@NotNull PsiElement defaultValue,
                                                            @NotNull PhpType declaredType,
                                                            @NotNull PhpType type,
                                                            @NotNull Function<? super PhpType, ? extends PhpChangeTypeToMatchDefaultValueFix>
                                                              typeFixerFactory) {
    // Before PHP 8.2 the standalone true type is not available, so true is replaced by bool in the
    // suggested type.
    boolean atLeast82 = PhpLanguageLevel.current(defaultValue.getProject()).isAtLeast(PhpLanguageLevel.PHP820);
    if (!atLeast82 && type.getTypes().contains("\\true")) {
      type = type.filter(PhpType.TRUE).add(PhpType.BOOLEAN);
    }

    Collection<CommonIntentionAction> fixes = new ArrayList<>();

    PhpChangeTypeToMatchDefaultValueFix changeFix =
      typeFixerFactory.apply(ParameterImpl.generaliseDefaultValueType(type));
    fixes.add(changeFix);

    // The union-based fixes are only offered when the project's language level supports union
    // types.
    if (PhpLanguageFeature.UNION_TYPES.isSupported(defaultValue.getProject())) {
      PhpType appendedType = new PhpType().add(declaredType).add(type);
      fixes.add(typeFixerFactory.apply(appendedType));

      // add appended types generalized to scalar ones
      if (appendedType.getTypes().contains("\\false") || (atLeast82 && appendedType.getTypes().contains("\\true"))) {
        fixes.add(typeFixerFactory.apply(ParameterImpl.generaliseDefaultValueType(appendedType)));
      }
    }

    return fixes.toArray(CommonIntentionAction.EMPTY_ARRAY);
  }

  /**
   * Checks whether a non-private member overrides or is overridden by another member.
   */
  public static boolean isInsideHierarchy(@NotNull PhpClassMember classMember) {
    // Private members never take part in overriding, so the hierarchy is not searched for them.
    if (classMember.getModifier().isPrivate()) {
      return false;
    }

    // FALSE_PROCESSOR stops at the first member found, so a false result from either search means
    // an overriding or overridden member exists.
    return !PhpClassHierarchyUtils.processOverridingMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR)
           || !PhpClassHierarchyUtils.processSuperMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR);
  }

  private static void createIncompatibleDefaultValueAnnotation(@NotNull AnnotationHolder holder,
                                                               @NotNull Field field,
                                                               @NotNull PhpType declaredType,
                                                               @NotNull PsiElement defaultValue,
                                                               CommonIntentionAction @NotNull [] fixes) {
    PhpType globalDeclaredType = declaredType.global(defaultValue.getProject());
    // Only primitive members of the declared type can take a default value; when there are none
    // the value is reported as illegal rather than mismatched.
    PhpType typesThatCanHaveDefaultValue = globalDeclaredType.filterOut(Predicates.not(PhpType::isPrimitiveType));
    if (!typesThatCanHaveDefaultValue.isEmpty()) {
      // iterable is reported together with array
      PhpType mustBeType = PhpType.intersects(typesThatCanHaveDefaultValue, PhpType.ITERABLE) ?
                           typesThatCanHaveDefaultValue.filter(PhpType.ITERABLE).add(PhpType.ARRAY) :
                           typesThatCanHaveDefaultValue;
      createErrorAnnotation(holder,
                            defaultValue,
                            PhpBundle.message("php.annotator.typed.property.type.mismatch", mustBeType),
                            fixes);
    }
    else {
      // The first message argument chooses the wording for a constant (1) or a property (0).
      createErrorAnnotation(holder,
                            defaultValue, PhpBundle.message("php.annotator.typed.property.illegal.value", field.isConstant() ? 1 : 0,
                                                            globalDeclaredType),
                            fixes);
    }
  }

  /**
   * If the provided type is simple and not ambiguous, returns it. Arrays become plain array, null is added to the declared type.
   */
  @Nullable
  private static PhpType getCompatibleType(@NotNull PhpType declaredType, @NotNull PhpType defaultValueType) {
    // Only a single, unambiguous type gives a suggestion; a union or ambiguous type returns null
    // and no type fix is offered.
    if (defaultValueType.size() == 1 && !defaultValueType.isAmbiguous()) {
      if (PhpType.isArray(defaultValueType)) {
        return PhpType.ARRAY;
      }
      if (PhpType.NULL.equals(defaultValueType)) {
        return new PhpType().add(declaredType).add(PhpType.NULL);
      }
      return defaultValueType;
    }
    return null;
  }

  public static boolean isPropertyDefaultValueTypeCompatible(Field field,
                                                             @NotNull PhpType fieldDeclaredType,
                                                             @Nullable PsiElement defaultValue) {
    // A missing default value never conflicts with the declared type.
    if (defaultValue == null) {
      return true;
    }

    fieldDeclaredType = fieldDeclaredType.global(field.getProject());
    // A null default needs a nullable or mixed declared type. Promoted constructor fields pass
    // false as the last argument, unlike ordinary properties.
    if (PhpLangUtil.isNull(defaultValue) && !fieldDeclaredType.isNullable() && !PhpType.intersects(fieldDeclaredType, PhpType.MIXED)) {
      return false;
    }
    return isParameterDefaultValueCompatibleWithType(defaultValue, fieldDeclaredType, !(field instanceof PhpPromotedFieldParameterImpl));
  }

  @Contract(pure = true)
  public static boolean falseTrueAndBooleanNonCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    // A bool default does not fit a field declared with the literal false or true type.
    return (fieldDeclaredType.getTypes().contains("\\false") || fieldDeclaredType.getTypes().contains("\\true")) &&
           defaultValueType.equals(PhpType.BOOLEAN);
  }

  public static TextAttributesKey getInstanceFieldHighlightingData(@Nullable Field field) {
    // A null field is highlighted as public.
    PhpModifier.Access access = field != null ? field.getModifier().getAccess() : PhpModifier.Access.PUBLIC;
    switch (access) {
      case PROTECTED:
        return PhpHighlightingData.PROTECTED_INSTANCE_FIELD;
      case PRIVATE:
        return PhpHighlightingData.PRIVATE_INSTANCE_FIELD;
      case PUBLIC:
        return PhpHighlightingData.INSTANCE_FIELD;
    }
    // Only reached if Access gains a value not handled by the switch.
    throw new IncompatibleClassChangeError();
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    super.visitPhpConstant(constant);

    if (constant instanceof PhpDefineImpl) {
      PsiElement[] parameters = ((PhpDefineImpl)constant).getParameters();
      // The value is the second define() argument; with fewer arguments there is nothing to check.
      if (parameters.length > 1) {
        PsiElement value = parameters[1];
        if (!allowedDefineValue(value)) {
          createErrorAnnotation(holder, value, PhpBundle.message("constants.may.only.evaluate.to.scalar.values.arrays.or.resources"));
        }
      }
    }
    else {
      String constantName = constant.getName();
      if (PhpLangUtil.isBuiltInConstant(constantName)) {
        createErrorAnnotation(holder, constant, PhpBundle.message("cannot.redeclare.constant.0", constantName));
      }
      PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        createErrorAnnotation(holder, value, PhpBundle.message("expression.is.not.allowed.as.constant.value"), getFix(constant));
      }
      // Both errors for a const declaration offer a define() replacement only when the value would
      // be allowed in define().
      if (notAllowedConstantDeclarationPlace(constant)) {
        createErrorAnnotation(holder, constant,
                              PhpBundle.message("constants.defined.using.the.const.keyword.must.be.declared.at.the.top.level.scope"),
                              getFix(constant));
      }
    }
  }

  private static CommonIntentionAction[] getFix(Constant constant) {
    PsiElement value = constant.getValue();
    return value != null && allowedDefineValue(value)
           ? new CommonIntentionAction[]{new PhpReplaceWithDefineQuickFix(constant)}
           : CommonIntentionAction.EMPTY_ARRAY;
  }

  private static boolean allowedDefineValue(PsiElement value) {
    // From PHP 8.1 any value is accepted; before that, objects are allowed only when they can be
    // turned into strings.
    if (PhpLanguageLevel.current(value.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
      return true;
    }
    // A new expression is accepted unless its first child is an inline class declaration, which is
    // treated as an anonymous class.
    if (value instanceof NewExpression && !(((NewExpression)value).getFirstPsiChild() instanceof PhpClass)) {
      return true;
    }
    PhpIndex index = PhpIndex.getInstance(value.getProject());
    PhpType type = new PhpType().add(value).global(value.getProject());
    // An unknown (empty) type is accepted so that unresolved values are not flagged.
    return type.isEmpty() || ContainerUtil.exists(type.getTypes(), t -> allowedDefineValueType(index, t));
  }

  private static boolean allowedDefineValueType(PhpIndex index, String t) {
    if (PhpType.isAnonymousClass(t)) {
      return false;
    }
    return PhpType.isNotExtendablePrimitiveType(t) ||
           PhpType.isArray(t) ||
           PhpType.isPluralPrimitiveType(t) ||
           !PhpType.nonPrimitiveWithoutToString(t, index);
  }

  public static boolean notAllowedConstantDeclarationPlace(Constant constant) {
    PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(constant, true, PhpNamedElement.class);
    // Any enclosing named element other than a namespace, or any enclosing control statement or
    // try block, makes the const declaration misplaced.
    return namedElement != null && !(namedElement instanceof PhpNamespace) ||
           PhpPsiUtil.getParentByCondition(constant, true, NOT_ALLOWED_STATEMENT) != null;
  }

  @Override
  public void visitPhpModifierList(PhpModifierList modifierList) {
    super.visitPhpModifierList(modifierList);

    PsiElement parent = modifierList.getParent();
    if (parent instanceof Method) {
      checkMemberModifiers((Method)parent, modifierList, holder);
    }
  }


  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    super.visitPhpNewExpression(expression);

    ClassReference classReference = expression.getClassReference();
    PhpClass containingClass = PhpPsiUtil.getParentOfClass(expression, PhpClass.class);
    // new static names a class only known at run time, so it is not checked.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      Collection<? extends PhpNamedElement> elements =
        ClassReferenceImpl.resolveGlobal(classReference, classReference.getName(), classReference.getNamespaceName(), true);
      Collection<PhpClass> classes = StreamEx.of(elements).select(PhpClass.class).collect(Collectors.toSet());
      // Checks run only when every resolve target is a class, and each error needs all candidates
      // to agree; clazz just supplies the name for the message.
      if (!classes.isEmpty() && classes.size() == elements.size()) {
        PhpClass clazz = ContainerUtil.getFirstItem(classes);
        if (ContainerUtil.and(classes, c -> c.isInterface())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isTrait()) && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isAbstract())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isEnum())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.enum", clazz.getName()));
        }
        // This check is independent of the kind checks above and can add a second error.
        if (ContainerUtil.and(classes, c -> inaccessibleConstructorExists(containingClass, c))) {
          Method constructor = clazz.getConstructor();
          PhpClass constructorClass = constructor != null ? constructor.getContainingClass() : null;
          if (constructorClass != null) {
            createErrorAnnotation(holder, expression, PhpBundle
              .message("call.to.0.1.construct.from.invalid.context", constructor.getAccess(), constructorClass.getName()));
          }
        }
      }
    }
    ParameterList parameterList = expression.getParameterList();
    // new Foo(...) cannot create a first-class callable, so the lone variadic argument is
    // reported.
    if (hasOnlyVariadicOperator(parameterList)) {
      createErrorAnnotation(holder, parameterList.getFirstChild(), PhpBundle.message("cannot.create.closure.for.new.expression"),
                            new PhpReplaceFirstClassCallableInNewExpressionQuickFix(expression));
    }
  }

  static boolean hasOnlyVariadicOperator(@Nullable PhpPsiElement elementsList) {
    if (elementsList == null) return false;
    // The argument list must start with the variadic token and contain nothing else after it apart
    // from whitespace.
    return PhpPsiUtil.isOfType(elementsList.getFirstChild(), PhpTokenTypes.opVARIADIC) &&
           PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementsList.getFirstChild(), true) == null;
  }

  private static boolean inaccessibleConstructorExists(PhpClass containingClass, PhpClass clazz) {
    Method constructor = clazz.getConstructor();
    return constructor != null && !constructorAccessibleInContext(constructor, containingClass);
  }
}
