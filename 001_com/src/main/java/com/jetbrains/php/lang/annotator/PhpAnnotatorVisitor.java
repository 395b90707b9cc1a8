package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private static final TokenSet ASSIGNABLE_TOKENS =
    TokenSet.orSet(PhpElementTypes.ASSIGNABLE, TokenSet.create(PhpElementTypes.ARRAY_CREATION_EXPRESSION));
  private static final @NotNull PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType().add("\\Traversable").add("\\Iterator");
  private static final @NotNull TokenSet CONSTANTS = TokenSet.create(PhpElementTypes.CONSTANT_REF, PhpElementTypes.NEW_EXPRESSION);
  private static final @NotNull TokenSet ALLOWED_ENUM_CASES_EXPRESSIONS =
    TokenSet.andNot(PhpCodeValidationUtil.CONSTANT_SCALAR_EXPRESSIONS, CONSTANTS);

  /**
   * Computes a type from the AST alone with every type provider switched off, cached per element
   * until any PSI change bumps the modification count.
   */
  private static final Function<PhpExpression, PhpType> NAIVE_THIS_TYPE_PROVIDER = c -> CachedValuesManager.getCachedValue(
    c,
    () -> {
      PhpType t = PhpTypeInfo.getTypeFromAST(
        c, new PhpTypeAnalyserVisitor() {
          @Override
          public Collection<? extends PhpTypeProvider4> getTypeProviders(@NotNull PsiElement psi) {
            return Collections.emptyList();
          }
        }
      ).global(c.getProject());
      return CachedValueProvider.Result.create(t, PsiModificationTracker.MODIFICATION_COUNT);
    }
  );

  /**
   * Cached the same way as the provider above, but inverted: AST inference is blanked and only one
   * provider contributes.
   */
  private static final Function<PhpExpression, PhpType> NAIVE_PEST_TYPE_PROVIDER = c -> CachedValuesManager.getCachedValue(
    c,
    () -> {
      PhpType t = PhpTypeInfo.getTypeFromAST(
        c, new PhpTypeAnalyserVisitor() {
          @Override
          public @NotNull PhpType getTypeFromAST(@NotNull PsiElement psi) {
            return new PhpType();
          }

          @Override
          public Collection<? extends PhpTypeProvider4> getTypeProviders(@NotNull PsiElement psi) {
            // Only the type provider with this key is kept, so the result reflects that one
            // provider and nothing inferred from the AST itself.
            return super.getTypeProviders(psi).stream().filter(typeProvider -> typeProvider.getKey() == '\u0226').collect(Collectors.toSet());
          }
        }
      ).global(c.getProject());
      return CachedValueProvider.Result.create(t, PsiModificationTracker.MODIFICATION_COUNT);
    }
  );

  private static final @NotNull Condition<PsiElement> NOT_ALLOWED_STATEMENT = Conditions.or(ControlStatement.INSTANCEOF, Try.class::isInstance);

  private final AnnotationHolder holder;

  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  private static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");
  private static final TokenSet UNSUPPORTED_OPERATORS_FOR_ARRAYS =
    TokenSet.create(PhpTokenTypes.opMINUS, PhpTokenTypes.opMUL, PhpTokenTypes.opDIV);

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  /**
   * A field reference that reaches a class constant through a variable is never assignable, even
   * though its element type is in the assignable set.
   */
  public static boolean isAssignable(PsiElement element) {
    if (element instanceof FieldReference && PhpPsiUtil.classConstantReferenceViaVariable((FieldReference)element)) {
      return false;
    }
    return PhpPsiUtil.isOfType(element, ASSIGNABLE_TOKENS);
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);

    MultiassignmentExpression parent =
      PhpPsiUtil.getParentByCondition(expression, false, MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    // True when the array literal sits inside the left-hand target of a multi-assignment. The
    // search stops at the enclosing statement so that an outer assignment is not matched.
    boolean isMultiAssignmentVariable = parent != null && PsiTreeUtil.isAncestor(((MultiassignmentExpression)parent).getFirstPsiChild(), expression, false);

    // Spread checks run only when the project language level supports spreading into arrays.
    if (PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY.isSupported(expression.getProject())) {
      for (PhpPsiElement child : ArrayCreationExpressionImpl.children(expression)) {
        checkPossibleUnpackedArgument(child, isMultiAssignmentVariable);
      }
      reportIncompleteSpreadOperators(expression, holder);
    }
  }

  private void checkPossibleUnpackedArgument(PhpPsiElement child, boolean isMultiAssignmentVariable) {
    if (child instanceof ArrayHashElement) {
      PhpPsiElement key = ((ArrayHashElement)child).getKey();
      // The key and the value are checked through their parent, because the unpack marker wraps
      // the expression rather than being part of it.
      if (key != null && ArrayCreationExpressionImpl.isUnpackedArrayArgument(key.getParent())) {
        createErrorAnnotation(holder, key.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.key"));
      }

      PhpPsiElement value = ((ArrayHashElement)child).getValue();
      if (value != null && ArrayCreationExpressionImpl.isUnpackedArrayArgument(value.getParent())) {
        createErrorAnnotation(holder, value.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.value.with.associated.key"));
      }
    }
    else if (ArrayCreationExpressionImpl.isUnpackedArrayArgument(child)) {
      if (isMultiAssignmentVariable) {
        createErrorAnnotation(holder, child, PhpBundle.message("spread.operators.in.arrays.are.not.supported.for.multiassignments.variables"));
        // Inside a destructuring target every spread is already reported, so the by-reference
        // check is skipped to keep it to one error.
        return;
      }

      // The token right after the leading spread token decides whether the spread is by reference.
      if (PhpPsiUtil.isOfType(child.getFirstChild().getNextSibling(), PhpTokenTypes.opBIT_AND)) {
        createErrorAnnotation(holder, child, PhpBundle.message("it.s.not.possible.to.unpack.array.argument.by.reference"));
      }
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    super.visitPhpUnaryExpression(expr);
    ASTNode node = expr.getNode();

    final PhpPsiElement value = expr.getValue();
    if (node != null) {
      final IElementType elementType = node.getElementType();
      if (elementType == PhpElementTypes.CLONE_EXPRESSION && value instanceof PhpTypedElement) {
        PhpType phpType = ((PhpTypedElement)value).getGlobalType();
        // Ambiguous types are not reported, to avoid errors on guesses.
        if (!phpType.isAmbiguous()) {
          if (!methodCloneCanBeCalled(expr, phpType)) {
            createErrorAnnotation(holder, value, PhpBundle.message("call.to.method.clone.from.invalid.context"));
          }
          else if (isEnum(value.getProject(), phpType)) {
            createErrorAnnotation(holder, expr, PhpBundle.message("enums.may.not.be.cloned"), new PhpReplaceWithElementQuickFix(expr, value));
          }
        }
      }
    }
  }

  public static boolean isEnum(@NotNull Project project, PhpType type) {
    return allResolvedTypesSatisfyCondition(project, type, PhpClass::isEnum);
  }

  /**
   * Falls back to locating an anonymous class near the given position, since such classes are not
   * found by name in the index; this only applies when the type is a single name.
   */
  public static boolean isReadonlyClass(@NotNull Project project, PhpType type, @NotNull PsiElement position) {
    if (allResolvedTypesSatisfyCondition(project, type, PhpClass::isReadonly)) {
      return true;
    }
    else {
      String fqn = ContainerUtil.getOnlyItem(type.getTypes());
      if (PhpType.isAnonymousClass(fqn)) {
        PhpClass target = PhpCompletionContributor.findAnonymousClass(position, fqn);
        if (target != null && target.isReadonly()) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean allResolvedTypesSatisfyCondition(@NotNull Project project,
                                                          PhpType type,
                                                          Condition<? super PhpClass> condition) {
    PhpIndex index = PhpIndex.getInstance(project);

    for (String t : type.getTypes()) {
      Collection<PhpClass> classes = index.getAnyByFQN(t);

      // An unresolvable name or a single class that fails the condition makes the whole type fail;
      // an empty type list skips the loop and falls through to the ambiguity check.
      if (classes.isEmpty() || !ContainerUtil.and(classes, condition)) {
        return false;
      }
    }

    // Resolved classes alone cannot prove the rule for a union with unknown parts, so any
    // ambiguous type fails even when every listed name resolved.
    return !type.isAmbiguous();
  }

  /**
   * Returns true as soon as any part of the type could legally be cloned from here; false only
   * when every class-like part forbids the call.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    for (String type : phpType.getTypes()) {
      // Null, mixed and callable give no class to check, so they are allowed rather than reported.
      if (PhpType.isNull(type) || PhpType.isMixedType(type) || PhpType.isCallableType(type)) {
        return true;
      }
      // Primitives and plural (array) parts are skipped, except "object", which is compared in
      // lowercase so any spelling counts as a class.
      if ((PhpType.isPrimitiveType(type) || PhpType.isPluralType(type)) && !PhpType.isObject(StringUtil.toLowerCase(type))) {
        continue;
      }

      Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
      // An unresolved class cannot be checked, so it is allowed.
      if (classes.isEmpty()) {
        return true;
      }

      for (PhpClass clazz : classes) {
        Method clone = clazz.findMethodByName("__clone");
        final PhpModifier.Access access = clone == null ? null : clone.getAccess();
        // A class without its own __clone, or with a public one, may be cloned from anywhere.
        if (clone == null || access == PhpModifier.Access.PUBLIC) {
          return true;
        }
        PhpClass callerClass = PhpPsiUtil.getParentOfClass(expr, false, PhpClass.class);
        String caller = callerClass == null ? null : callerClass.getFQN();
        // A private or protected __clone is callable from inside the same class; a protected one
        // also from a class for which the type is a superclass.
        if (caller != null &&
            (PhpLangUtil.equalsClassNames(caller, type) ||
             (access == PhpModifier.Access.PROTECTED &&
              PhpType.findSuper(type, caller, PhpIndex.getInstance(expr.getProject()))))) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);
    checkOperatorsArraySupport(expression);
    checkBitShiftByNegativeNumber(expression);
  }

  private void checkBitShiftByNegativeNumber(@NotNull BinaryExpression expression) {
    final PhpLanguageLevel languageLevel = PhpLanguageLevel.current(expression.getProject());
    // The shift check is skipped below PHP 7.0.
    if (!languageLevel.isAtLeast(PhpLanguageLevel.PHP700)) {
      return;
    }

    IElementType operationType = expression.getOperationType();
    if (!PhpTokenTypes.tsSHIFT_OPS.contains(operationType)) {
      return;
    }

    PhpTypedElement rightOperand = ObjectUtils.tryCast(expression.getRightOperand(), PhpTypedElement.class);
    if (rightOperand == null) {
      return;
    }

    var rightType = PhpType.global(rightOperand);
    if (isAlwaysNegativeNumber(rightType)) {
      createErrorAnnotation(holder, expression, PhpBundle.message("bit.shift.by.negative.number"));
    }
  }

  /**
   * True only for a single int range type with both ends below zero; for example a range of -5 to
   * -1 counts, while -5 to 3 or an unbounded type do not.
   */
  public static boolean isAlwaysNegativeNumber(PhpType type) {
    var t1 = ContainerUtil.getOnlyItem(type.getTypesWithParametrisedParts());
    Range<Integer> bounds = PhpType.getIntRangeBounds(t1);
    return bounds != null && bounds.getFrom() < 0 && bounds.getTo() < 0;
  }

  private void checkOperatorsArraySupport(@NotNull BinaryExpression expression) {
    Project project = expression.getProject();
    PsiElement operation = expression.getOperation();
    // Below PHP 8.0, minus, multiply and divide with an array on either side are reported; from
    // 8.0 on this check does nothing.
    boolean languageLevel800plus = PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP800);
    if (!languageLevel800plus &&
        PhpPsiUtil.isOfType(operation, UNSUPPORTED_OPERATORS_FOR_ARRAYS)) {
      if (StreamEx.of(expression.getLeftOperand(), expression.getRightOperand())
        .map(PhpAnnotatorVisitor::getType)
        .anyMatch(PhpType::isArray)) {
        createErrorAnnotation(holder, expression, PhpBundle.message("arrays.are.not.supported.as.operands.for.0", operation.getText()));
      }
    }
  }

  private static @Nullable PhpType getType(@Nullable PsiElement operand) {
    return operand instanceof PhpTypedElement ? ((PhpTypedElement)operand).getGlobalType() : null;
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    visitPhpAssignmentExpression(expression);
  }

  /**
   * Recurses only into nested arrays that have the same style as their parent; once a mismatch is
   * found, the mismatching child is reported and its contents are not checked further.
   */
  static void checkSameArrayStyle(AnnotationHolder holder, PhpPsiElement expression) {
    for (PhpPsiElement child : MultiassignmentExpressionImpl.getChildren(expression)) {
      PsiElement assignableElement = child.getFirstChild();
      if (PhpPsiUtil.isOfType(assignableElement, PhpTokenTypes.kwLIST)) {
        if (expression instanceof ArrayCreationExpression) {
          createErrorAnnotation(
            holder, (PhpPsiElement)child, PhpBundle.message("cannot.mix.and.list"),
            new PhpReplaceWithArrayQuickFix(child));
        }
        else if (assignableElement instanceof ArrayCreationExpression) {
          checkSameArrayStyle(holder, (PhpPsiElement)assignableElement);
        }
      }
      else if (assignableElement instanceof ArrayCreationExpression) {
        if (!(expression instanceof ArrayCreationExpression)) {
          createErrorAnnotation(
            holder, (PhpPsiElement)assignableElement, PhpBundle.message("cannot.mix.and.list"),
            new PhpReplaceWithListQuickFix(assignableElement));
        }
        else {
          checkSameArrayStyle(holder, (PhpPsiElement)assignableElement);
        }
      }
    }
  }

  public static @NotNull @Unmodifiable Collection<PhpPsiElement> getKeyedEntries(List<? extends PhpPsiElement> variables) {
    return ContainerUtil.filter(variables, v -> v instanceof ArrayHashElement);
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);
    // A missing enclosing function means top-level code, which is never reported; closures are
    // also exempt.
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      com.jetbrains.php.lang.psi.elements.Function f =
        PhpPsiUtil.getParentOfClass(variable, com.jetbrains.php.lang.psi.elements.Function.class);
      boolean languageLevel710plus = PhpProjectConfigurationFacade.getInstance(variable.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP710);
      // '$this' is not available in static methods, nor in plain functions since PHP 7.1
      if ((f instanceof Method && ((Method)f).isStatic()) || (!(f instanceof Method) && f != null && !f.isClosure() && languageLevel710plus)) {
        createErrorAnnotation(holder, variable.getNameNode(), PhpBundle.message("using.this.when.not.in.object.context"));
      }
    }
    else if (PhpLangUtil.equalsVariableNames("GLOBALS", variable.getName())) {
      PhpLanguageLevel languageLevel = PhpLanguageLevel.current(variable.getProject());
      // From PHP 8.1 on, $GLOBALS used directly, not as the base of an index expression, is
      // reported when written or taken by reference.
      if (languageLevel.isAtLeast(PhpLanguageLevel.PHP810) &&
          !PhpPsiUtil.isOfType(variable.getParent(), PhpElementTypes.tsARRAY_EXPRESSIONS)) {

        if (isReadByRef(variable) || variable.isWriteAccess(true)) {
          createErrorAnnotation(holder, variable.getNameNode(), PhpBundle.message("globals.can.only.be.modified.using.the.globals.name.value.syntax"));
        }
      }
    }
  }

  private static boolean isReadByRef(Variable variable) {
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(variable, true);
    // The "=&" form is caught by the text check on the assignment token, which covers reference
    // assignment written as one token.
    return PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opBIT_AND) ||
           (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opASGN) && prevSibling.textContains('&'));
  }

  @Override
  public void visitPhpCallableMethod(PhpCallableMethod reference) {
    super.visitPhpCallableMethod(reference);

    reportNullSafeOperatorsInFirstClassCallableSyntax(reference);
    PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);
    reportAbstractMethodCalls(reference, reference.getClassReference(), resolvedElement);
    checkAccessModifiers(reference);
  }

  private void reportNullSafeOperatorsInFirstClassCallableSyntax(@NotNull PhpCallableMethod reference) {
    // The cast assumes every first-class callable reference is a member reference.
    PsiElement nullSafeOperator = getNullSafeOperator((PhpBaseMemberReference)reference);
    if (nullSafeOperator != null) {
      createErrorAnnotation(holder,
                            nullSafeOperator,
                            PhpBundle.message("cannot.combine.nullsafe.operator.with.closure.creation"),
                            new PhpReplaceNullSafeInFirstClassCallableQuickFix(nullSafeOperator),
                            new PhpReplaceFirstClassCallableWithArrowFunQuickFix(reference));
    }
  }

  static @Nullable PsiElement getNullSafeOperator(@NotNull PhpBaseMemberReference memberReference) {
    // Walks the chain of member references from right to left and returns the first "?" placed
    // after a class reference, so a nullsafe operator anywhere in the chain is found; returns null
    // if there is none.
    for (PhpBaseMemberReference nextReference = memberReference; nextReference != null; ) {
      PhpExpression classReference = nextReference.getClassReference();
      PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classReference, true);
      if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opQUEST)) {
        return sibling;
      }
      nextReference = ObjectUtils.tryCast(classReference, PhpBaseMemberReference.class);
    }
    return null;
  }
}
