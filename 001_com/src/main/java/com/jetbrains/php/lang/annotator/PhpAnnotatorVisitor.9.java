package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpFlexibleHeredocHelper;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  @Override
  public void visitPhpTraitUseRule(PhpTraitUseRule rule) {
    super.visitPhpTraitUseRule(rule);

    //new alias for existing method
    String alias = rule.getAlias();
    if (alias != null) {
      MethodReference methodReference = rule.getOriginalReference();
      if (methodReference != null) {
        ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
        if (originalTraitReference != null) {
          PhpClass aClass = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
          if (aClass != null && aClass.findMethodByName(alias) != null) {
            createErrorAnnotation(holder, rule.getNameNode(), PhpBundle.message("trait.already.contains.method", aClass.getName(), alias));
          }
        }
      }
    }

    if (rule.isInsteadOf()) {
      Collection<ClassReference> overrides = rule.getOverrides();
      if (overrides.isEmpty()) {
        createErrorAnnotation(holder, rule, PhpBundle.message("target.trait.should.be.specified"));
      }
      MethodReference methodReference = rule.getOriginalReference();
      if (methodReference == null) {
        return;
      }
      // The used-trait check runs before the original trait is resolved, so it still reports when
      // the "Trait::" prefix is missing or does not resolve.
      checkRequiredTraitsArePresent(overrides, methodReference);

      ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
      if (originalTraitReference == null) {
        // An empty method reference is left unflagged, so an incomplete rule gets only the "target
        // trait" error and not this one too.
        if (methodReference.getTextLength() != 0) {
          holder
            .newAnnotation(HighlightSeverity.ERROR,
                           PhpBundle.message("inspection.message.absolute.method.reference.should.be.specified.for.insteadof.trait.use.rule"))
            .range(methodReference)
            .withFix(new PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction(methodReference))
            .create();
        }
        return;
      }


      PhpClass originalTrait = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
      if (originalTrait == null) {
        return;
      }
      for (ClassReference override : overrides) {
        // Naming the original trait among its own insteadof targets is an error, since the method
        // cannot be overridden with its own trait.
        if (PhpClassHierarchyUtils.classesEqual(ObjectUtils.tryCast(override.resolve(), PhpClass.class), originalTrait)) {
          createErrorAnnotation(holder, override,
                                PhpBundle.message("method.0.can.t.be.overridden.with.same.trait.1", methodReference.getName(), originalTrait.getName()));
        }
      }
    }
    else if (rule.getAlias() != null) {
      MethodReference reference = rule.getOriginalReference();
      if (reference == null || reference.getFirstPsiChild() instanceof ClassReference) {
        return;
      }
      // Without an explicit "Trait::" prefix the alias name may resolve in several used traits;
      // the containing class of each resolved method is collected to detect that ambiguity.
      List<String> traitsNamesWithResolvedMethod = StreamEx.of(reference.multiResolve(false))
        .map(ResolveResult::getElement)
        .select(Method.class)
        .map(PhpClassMember::getContainingClass)
        .nonNull()
        .map(PhpNamedElement::getName)
        .collect(Collectors.toList());
      String name = reference.getName();
      // One match or none is left alone; only more than one trait holding the method is an error,
      // with one quick fix offered per trait name.
      if (traitsNamesWithResolvedMethod.size() > 1) {
        CommonIntentionAction[] fixes = ContainerUtil.map2Array(traitsNamesWithResolvedMethod, CommonIntentionAction.class, traitName -> new PhpAddTraitUseRuleQuickFix(traitName).asIntention());
        createErrorAnnotation(holder, reference, PhpBundle.message("an.alias.was.defined.for.method.0.which.exists.in.1",
                                                                   name, StringUtil.join(traitsNamesWithResolvedMethod,
                                                                                         ", ")), fixes);
      }
    }
  }

  public void checkRequiredTraitsArePresent(Collection<? extends ClassReference> overrides, MethodReference methodReference) {
    PhpClass containingClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);
    if (containingClass != null) {
      // Trait names are compared case-insensitively because PHP class names are case-insensitive.
      Collection<String> usedTraitNames = CollectionFactory.createCaseInsensitiveStringSet();
      ContainerUtil.addAll(usedTraitNames, containingClass.getTraitNames());

      // When the class uses no traits at all, nothing is reported for the overrides.
      if (!usedTraitNames.isEmpty()) {
        for (ClassReference override : overrides) {
          String fqn = override.getFQN();
          // An override whose FQN is null is skipped instead of being reported as missing.
          if (fqn != null && !usedTraitNames.contains(fqn)) {
            createErrorAnnotation(holder, override,
                                  PhpBundle.message("required.trait.0.wasn.t.added.to.1", PhpLangUtil.toShortName(fqn), PhpLangUtil
                                    .toShortName(containingClass.getFQN())), new PhpAddTraitUseRuleQuickFix(fqn).asIntention());
          }
        }
      }
    }
  }

  public static boolean constructorAccessibleInContext(@NotNull Method constructor, @Nullable PhpClass contextClass) {
    // The constructor is accessible when its declared access is no weaker than the strictest
    // access allowed from the context class.
    return !getStrictestAccessibleInContextReferenceAccess(constructor.getContainingClass(), contextClass, constructor.getName())
      .isWeakerThan(constructor.getAccess());
  }

  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    super.visitPhpThrowExpression(throwExpression);

    PhpTypedElement argument = throwExpression.getArgument();
    if (argument != null && !isCouldBeDerivedFromException(throwExpression.getProject(), argument)) {
      createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    super.visitPhpCatch(phpCatch);
    Collection<ClassReference> exceptionTypes = phpCatch.getExceptionTypes();
    for (ClassReference exceptionType : exceptionTypes) {
      if (exceptionType != null && !isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
        holder.newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.wrong.exception.type.problem.catch"))
          .range(exceptionType).create();
      }
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    super.visitPhpStringLiteralExpression(expression);
    PhpPsiElement psiChild = expression.getFirstPsiChild();
    while (psiChild != null) {
      PhpPsiElement firstPsiChild = psiChild.getFirstPsiChild();
      // Only the first leaf's token type is read; it tells a plain "$var->prop" interpolation
      // apart from "${...}" or a "$$var" form, which possiblePartOfStringInterpolation treats
      // differently for calls and field accesses.
      IElementType type = psiChild.getFirstChild().getNode().getElementType();
      // A bare variable with no children, or a child whose class fits simple interpolation, is
      // accepted; everything else in the literal is flagged as not a simple expression.
      if ((psiChild instanceof Variable && firstPsiChild == null) ||
          (firstPsiChild != null && possiblePartOfStringInterpolation(firstPsiChild.getClass(), type))) {
        // ok
      } else {
        createErrorAnnotation(holder, psiChild, PhpBundle.message("only.simple.expressions.are.allowed"));
      }
      psiChild = psiChild.getNextPsiSibling();
    }

    if (expression.isHeredoc()) {
      var validationMessage = PhpFlexibleHeredocHelper.validateHeredocIndentation(expression);
      if (validationMessage != null) {
        holder.newAnnotation(HighlightSeverity.ERROR, validationMessage.second).range(validationMessage.first.shiftRight(expression.getTextRange().getStartOffset())).create();
      }
    }

    // The literal's children are checked once and any heredoc is validated before this repeated
    // super call, so a second pass through the superclass handler runs after all annotations here
    // are made.
    super.visitPhpStringLiteralExpression(expression);
  }

  public static boolean possiblePartOfStringInterpolation(Class<? extends PsiElement> element, IElementType firstElementType) {
    // Variables, array accesses and nested string literals are always accepted; field, method and
    // function references are accepted only when the first token is neither DOLLAR_LBRACE nor a
    // VARIABLE stub element.
    return Variable.class.isAssignableFrom(element)
           || ArrayAccessExpression.class.isAssignableFrom(element)
           || StringLiteralExpression.class.isAssignableFrom(element)
           || (!PhpTokenTypes.DOLLAR_LBRACE.equals(firstElementType)
               && !PhpStubElementTypes.VARIABLE.equals(firstElementType)
               && (FieldReference.class.isAssignableFrom(element)
                   || MethodReference.class.isAssignableFrom(element)
                   || FunctionReference.class.isAssignableFrom(element)));
  }

  public static boolean isCouldBeDerivedFromException(final @NotNull Project project, final @NotNull PhpTypedElement typedElement) {
    PhpType type = typedElement.getType();
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    // If the whole type converts to Throwable, the element passes without looking at its
    // individual types.
    if (PhpType.THROWABLE.isConvertibleFromGlobal(project, type)) {
      return true;
    }

    // Each global type is tried in turn and primitives are skipped, so a type made only of
    // primitives falls through to false.
    for (String fqn : type.global(project).getTypes()) {
      if (PhpType.isPrimitiveType(fqn)) {
        continue;
      }

      // A name with no class in the index (unknown, or only an interface or trait) is given the
      // benefit of the doubt, so unresolvable types never produce the throw or catch error.
      if (phpIndex.getClassesByFQN(fqn).isEmpty()) {
        return true;
      }

      // Any interface match is accepted as well, since an interface may be implemented by an
      // exception class.
      if (!phpIndex.getInterfacesByFQN(fqn).isEmpty()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    super.visitPhpParameter(parameter);
    // Parameters of methods declared in PhpDoc are not real code and get none of these checks.
    PsiElement method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method instanceof PhpDocMethod) {
      return;
    }

    boolean parameterTypeIsIncompatible = false;
    PsiElement defaultValue = parameter.getDefaultValue();

    if (defaultValue != null) {
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("variadic.parameter.cannot.have.a.default.value"));
      }
      if (!isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.parameter.default.value"));
        // A default that cannot be a parameter default also counts as incompatible, so the
        // typed-property default check below is skipped and the value is not flagged twice.
        parameterTypeIsIncompatible = true;
      } else {
        // Variadic parameters already got an error for having a default, so no type check is done
        // on it.
        if (!parameter.isVariadic() && defaultValue instanceof PhpTypedElement) {
          parameterTypeIsIncompatible = checkParameterTypeCompatibility(parameter, (PhpTypedElement)defaultValue);
        }
      }
    }

    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("only.the.last.parameter.can.be.variadic"));
    }

    PsiElement child = parameter.getFirstChild();
    while (child != null) {
      if (child instanceof PhpTypeDeclaration) {
        for (ClassReference classReference : ((PhpTypeDeclaration)child).getClassReferences()) {
          checkParameterClassReference(classReference);
        }
      }
      child = child.getNextSibling();
    }
    if ("this".equals(parameter.getName())) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.use.this.as.parameter"));
    }
    if (parameter.isPromotedField()) {
      // The casts to PhpPromotedFieldParameterImpl and Field rely on isPromotedField being true
      // only for that implementation.
      if (((PhpPromotedFieldParameterImpl)parameter).isReadonly() && parameter.getTypeDeclaration() == null) {
        createErrorAnnotation(holder, parameter.getNameNode(), PhpBundle.message("readonly.property.must.have.type"));
      }
      if (((Field)parameter).isPropertyWithAsymmetricVisibility() && parameter.getTypeDeclaration() == null) {
        createErrorAnnotation(holder, parameter.getNameNode(),
                              PhpBundle.message("php.annotator.property.with.asymmetric.visibility.must.have.type"));
      }
      if (defaultValue != null && parameter.getTypeDeclaration() != null && !parameterTypeIsIncompatible) {
        checkTypedPropertyDefaultValue((PhpPromotedFieldParameterImpl)parameter, defaultValue);
      }

      com.jetbrains.php.lang.psi.elements.Function parentFunction = PhpPsiUtil.getParentOfClass(parameter, com.jetbrains.php.lang.psi.elements.Function.class);
      // Promoted properties are only valid in a non-abstract constructor; an abstract constructor
      // is reported before variadic, so only one of those two errors is shown.
      if (parentFunction instanceof Method && ((Method)parentFunction).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        if (((Method)parentFunction).isAbstract()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.in.an.abstract.constructor"));
        }
        else if (parameter.isVariadic()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.variadic.promoted.property"));
        }
      }
      else {
        createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.outside.a.constructor"));
      }

      checkReadonlyHookedProperty((Field)parameter, holder, parameter.getProject());
      checkPromotedPropertyModifiers(parameter);
    }
    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  private static boolean isAllowedAsParameterDefaultValue(PsiElement defaultValue) {
    return defaultValue instanceof ArrayCreationExpression || PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue);
  }

  private void checkPromotedPropertyModifiers(Parameter parameter) {
    PsiElement child = parameter.getFirstChild();
    int visibilityMod = 0;
    int visibilityWriteMod = 0;
    int readonlyMod = 0;
    Project project = parameter.getProject();

    while (child != null) {
      // Any variable modifier that is neither a visibility keyword nor final is an error here;
      // "var" also gets a fix that replaces it with public.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVARIABLE_MODIFIERS) &&
          !PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVISIBILITY_MODIFIERS) &&
          !PhpPsiUtil.isOfType(child, PhpTokenTypes.kwFINAL)) {

        PhpDeleteElementQuickFix deleteElementQuickFix = new PhpDeleteElementQuickFix(child);
        CommonIntentionAction[] fixes;
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.kwVAR)) {
          fixes = new CommonIntentionAction[]{deleteElementQuickFix, new PhpReplaceWithPublicQuickFix(child)};
        }
        else {
          fixes = new CommonIntentionAction[]{deleteElementQuickFix};
        }
        createErrorAnnotation(holder, child, PhpBundle.message("only.final.and.visibility.modifiers.can.be.applied.to.promoted.property"), fixes);
      }
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVISIBILITY_MODIFIERS)) {
        // With asymmetric visibility supported, a set-operation modifier such as "private(set)" is
        // counted apart from the plain visibility, so "public private(set)" is allowed but two of
        // either kind is not.
        if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(project) && PhpModifierListImpl.isSetOperationModifier(child)) {
          PhpPromotedFieldParameterImpl promotedField = (PhpPromotedFieldParameterImpl)ObjectUtils.tryCast(parameter, PhpPromotedFieldParameterImpl.class);
          if (promotedField != null) {
            PhpModifier modifier = promotedField.getModifier();
            PhpModifier.Access setAccess = modifier.getSetAccess();
            // The set visibility may not be weaker than the read visibility, for example "private
            // public(set)".
            if (setAccess != null && setAccess.isWeakerThan(modifier.getAccess())) {
              createErrorAnnotation(holder, child, PhpBundle.message("php.annotator.visibility.of.property.must.not.be.weaker.than.set.visibility"),
                                    new PhpDeleteElementQuickFix(child));
            }
            checkIfAsymmetricVisibilityPropertyIsVirtualAndReadOrWriteOnly(promotedField, child, holder);
          }
          visibilityWriteMod++;
        }
        else {
          visibilityMod++;
        }
        // The error is attached to the second and later duplicates, leaving the first modifier
        // unmarked.
        if (visibilityMod > 1 || visibilityWriteMod > 1) {
          createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"), new PhpDeleteElementQuickFix(child));
        }
      }
      if (isReadonlyKeyword(project, child.getNode())) {
        // A second "readonly" is reported the same way as duplicate visibility, at each extra
        // occurrence.
        if (++readonlyMod > 1) {
          createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"), new PhpDeleteElementQuickFix(child));
        }
      }
      child = child.getNextSibling();
    }
  }

  private boolean checkParameterTypeCompatibility(Parameter parameter, PhpTypedElement defaultValue) {
    PhpType parameterType = parameter.getDeclaredType().global(parameter.getProject());
    // Returns false when compatible, because this method's result means "incompatible".
    if (isParameterDefaultValueCompatibleWithType(defaultValue, parameterType, false)) {
      return false;
    }

    PhpType defaultValueType = defaultValue.getGlobalType();

    // The narrowest type that would accept both is computed so the fixes can offer to change the
    // declared type.
    PhpType compatibleType = getCompatibleType(parameterType, defaultValueType);
    CommonIntentionAction[] fixes = getChangeParameterTypeFixes(parameter, defaultValue, parameterType, compatibleType);
    createErrorAnnotation(holder, defaultValue, PhpBundle.message("argument.passed.must.be.of.the.type.0.1.given", parameterType, defaultValueType), fixes);

    return true;
  }

  public static boolean isParameterDefaultValueCompatibleWithType(PsiElement defaultValue, PhpType parameterType, boolean strict) {
    // An untyped parameter takes any default value.
    if (parameterType.isEmpty()) {
      return true;
    }

    PhpType defaultValueType = new PhpType().add(defaultValue).global(defaultValue.getProject());
    return isDefaultValueCompatibleWithParameterType(defaultValue.getProject(), parameterType, defaultValue, defaultValueType, strict);
  }

  public static boolean isDefaultValueCompatibleWithParameterType(@NotNull Project project, @NotNull PhpType parameterType,
                                                                  @NotNull PsiElement defaultValue,
                                                                  @NotNull PhpType defaultValueType, boolean strict) {
    return isDefaultValueCompatibleWithParameterType(project, parameterType, defaultValueType, strict,
                                                     isComputableCompileTimeDefaultValue(defaultValue));
  }

  public static boolean isDefaultValueCompatibleWithParameterType(@NotNull Project project, @NotNull PhpType parameterType,
                                                                  @NotNull PhpType defaultValueType,
                                                                  boolean strict, boolean isComputableCompileTimeDefaultValue) {
    // mixed, like an absent type, accepts every default.
    if (parameterType.isEmpty() || parameterType.equals(PhpType.MIXED)) {
      return true;
    }
    // A nullable default, such as "= null", fits unless the type is a single intersection type,
    // which can never be null; otherwise it needs a computed constant, a nullable type, an overlap
    // with the default's type or a type overlapping mixed.
    if (defaultValueType.isNullable()) {
      // param with type including null and '= <computed value>' or '= null' is correct
      return !(parameterType.hasIntersectionType() && parameterType.size() == 1) &&
             (isComputableCompileTimeDefaultValue || parameterType.isNullable() || PhpType.intersects(parameterType, defaultValueType) || PhpType.intersects(PhpType.MIXED, parameterType));
    }

    // 'bool', 'false' and 'true' combinations are checked separately
    if (falseTrueAndBooleanNonCompatible(parameterType, defaultValueType)) {
      return false;
    }

    // Null is filtered out of the parameter type first, and the default fits if any remaining
    // member type accepts it with no compatibility errors.
    return ContainerUtil.exists(parameterType.filterNull().getTypes(), t -> Type.checkCompatibility(project, new Type(defaultValueType.getTypes()), new Type(t), false, strict, false, isComputableCompileTimeDefaultValue).isEmpty());
  }

  private void checkParameterClassReference(ClassReference classReference) {
    checkInvalidClassName(classReference);

    // "static" as a parameter type is reported as an error even when its class name is otherwise
    // valid.
    if (isStaticKeywordClassReference(classReference)) {
      createErrorAnnotation(holder, classReference, PhpBundle.message("static.is.not.allowed.in.parameter.type.declaration"));
    }
  }

}
