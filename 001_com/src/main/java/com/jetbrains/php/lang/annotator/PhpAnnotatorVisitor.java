/*
 * Checks PHP PSI elements for language errors and posts them, often with quick fixes, to one
 * AnnotationHolder, along with informational highlighting of member and parameter names. Most
 * visitPhp* overrides run the inherited visit first, then a series of checks. These checks read
 * the project's PHP language level or feature flags, types from PhpType and resolve results from
 * PhpIndex, and report through the createErrorAnnotation helpers or through the holder directly.
 * The holder is the only instance state; everything else shared is a static constant or one of two
 * cached type-inference functions. Many checks are public static, and the nested classes are the
 * quick fixes the checks attach.
 */
package com.jetbrains.php.lang.annotator;
import com.google.common.base.Predicates;
import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.QuickFix;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModCommandService;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpAccessingStaticMembersOnTraitInspection;
import com.jetbrains.php.lang.inspections.PhpClassCanBeReadonlyInspection;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.PhpMockeryInvalidMockingMethodInspection;
import com.jetbrains.php.lang.inspections.PhpUnusedFieldDefaultValueInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpExchangeExtendsImplementsQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpIncompatibleReturnTypeInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.inspections.type.PhpUpdateTypeDeclarationQuickFix;
import com.jetbrains.php.lang.intentions.PhpClassCanBeConvertedToEnumIntention;
import com.jetbrains.php.completion.PhpKeywordsCompletionContributor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;
import com.jetbrains.php.refactoring.extractMethod.PhpParametersFolder;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;
import com.jetbrains.php.util.PhpFlexibleHeredocHelper;
import com.jetbrains.php.util.PhpStringUtil;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import one.util.streamex.EntryStream;
import one.util.streamex.MoreCollectors;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import static com.jetbrains.php.PhpBundle.message;

/**
 * Each visit method reports its findings straight to holder and returns nothing; apart from
 * holder, no state is kept between calls.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Element types that isAssignable accepts: the PhpElementTypes.ASSIGNABLE set with array
   * creation expressions added, so a destructuring target such as [$a, $b] counts as assignable.
   */
  private static final TokenSet ASSIGNABLE_TOKENS =
    TokenSet.orSet(PhpElementTypes.ASSIGNABLE, TokenSet.create(PhpElementTypes.ARRAY_CREATION_EXPRESSION));
  /**
   * Return types accepted from getIterator in an IteratorAggregate class: visitPhpReturn reports a
   * returned value whose type isn't convertible to \Traversable or \Iterator and isn't null.
   */
  private static final @NotNull PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType().add("\\Traversable").add("\\Iterator");
  /**
   * Constant references and new expressions, the kinds taken out of the scalar set below.
   */
  private static final @NotNull TokenSet CONSTANTS = TokenSet.create(PhpElementTypes.CONSTANT_REF, PhpElementTypes.NEW_EXPRESSION);
  /**
   * Expressions allowed as an enum case value: the constant scalar expressions minus CONSTANTS, so
   * a constant reference or a new expression used as a case value fails the
   * checkStaticAllowedExpression test in visitPhpEnumCase.
   */
  private static final @NotNull TokenSet ALLOWED_ENUM_CASES_EXPRESSIONS =
    TokenSet.andNot(PhpCodeValidationUtil.CONSTANT_SCALAR_EXPRESSIONS, CONSTANTS);

  /**
   * Infers an expression's global type from its AST alone, with no type providers, and caches the
   * result on the expression until the next PSI change (MODIFICATION_COUNT).
   * foundInNativeInferredType resolves member references with it, so resolveAccess can tell
   * whether an access through $this still holds without provider-added types.
   */
  private static final Function<PhpExpression, PhpType> NAIVE_THIS_TYPE_PROVIDER = c -> CachedValuesManager.getCachedValue(
    c,
    () -> {
      PhpType t = PhpTypeInfo.getTypeFromAST(
        c, new PhpTypeAnalyserVisitor() {
          // Returning no providers leaves only the plain AST inference.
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
   * The reverse of NAIVE_THIS_TYPE_PROVIDER: AST inference yields an empty type for every element,
   * and of the regular type providers only those with one fixed key take part, so the result holds
   * just what those providers contribute. It is cached the same way and used by
   * foundInPestInferredType.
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
            // Keeps only the providers whose getKey() equals this one char constant, collected
            // into a set.
            return super.getTypeProviders(psi).stream().filter(typeProvider -> typeProvider.getKey() == '\u0226').collect(Collectors.toSet());
          }
        }
      ).global(c.getProject());
      return CachedValueProvider.Result.create(t, PsiModificationTracker.MODIFICATION_COUNT);
    }
  );

  /**
   * Ancestors that make a const declaration misplaced: a control statement or a try block; see
   * notAllowedConstantDeclarationPlace.
   */
  private static final @NotNull Condition<PsiElement> NOT_ALLOWED_STATEMENT = Conditions.or(ControlStatement.INSTANCEOF, Try.class::isInstance);

  /**
   * Receives every annotation and highlight this visitor creates; set once in the constructor.
   */
  private final AnnotationHolder holder;

  /**
   * Read once when the class loads. In unit-test mode highlightInfo gives its INFORMATION
   * annotations the attribute key's external name as their message; otherwise they are silent
   * annotations.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
  /**
   * A declared return type that shares a type with this or with PROBABLY_GENERATOR_TYPE skips the
   * null-return check in checkReturnStatementNullability.
   */
  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  private static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");
  /**
   * Minus, multiply and divide: below PHP 8.0, checkOperatorsArraySupport reports an array operand
   * of any of these.
   */
  private static final TokenSet UNSUPPORTED_OPERATORS_FOR_ARRAYS =
    TokenSet.create(PhpTokenTypes.opMINUS, PhpTokenTypes.opMUL, PhpTokenTypes.opDIV);

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  /**
   * True when the element's type is in ASSIGNABLE_TOKENS. The exception is a FieldReference for
   * which PhpPsiUtil.classConstantReferenceViaVariable holds: it is rejected before the type test.
   */
  public static boolean isAssignable(PsiElement element) {
    if (element instanceof FieldReference && PhpPsiUtil.classConstantReferenceViaVariable((FieldReference)element)) {
      return false;
    }
    return PhpPsiUtil.isOfType(element, ASSIGNABLE_TOKENS);
  }

  /**
   * For array literals, once the language level supports spreading into arrays, checks each entry
   * for unpacking forms PHP rejects and reports a "..." that has no expression after it.
   */
  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);

    // The nearest enclosing multiassignment, searched for up to the first Statement ancestor; null
    // when the array isn't inside one.
    MultiassignmentExpression parent =
      PhpPsiUtil.getParentByCondition(expression, false, MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    // True when the array lies within the multiassignment's first child, the part being assigned
    // to. In "[...$a] = $b" it does; in "[$x] = [...$a]" the right-hand array does not.
    boolean isMultiAssignmentVariable = parent != null && PsiTreeUtil.isAncestor(parent.getFirstPsiChild(), expression, false);

    if (PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY.isSupported(expression.getProject())) {
      for (PhpPsiElement child : ArrayCreationExpressionImpl.children(expression)) {
        checkPossibleUnpackedArgument(child, isMultiAssignmentVariable);
      }
      reportIncompleteSpreadOperators(expression, holder);
    }
  }

  /**
   * Checks one entry of an array literal. A keyed entry "k => v" may not unpack its key or its
   * value. An unkeyed unpacked entry is reported when it sits in a destructuring target, or when
   * it is unpacked by reference. isMultiAssignmentVariable comes from
   * visitPhpArrayCreationExpression.
   */
  private void checkPossibleUnpackedArgument(PhpPsiElement child, boolean isMultiAssignmentVariable) {
    if (child instanceof ArrayHashElement) {
      PhpPsiElement key = ((ArrayHashElement)child).getKey();
      if (key != null && ArrayCreationExpressionImpl.isUnpackedArrayArgument(key.getParent())) {
        createErrorAnnotation(holder, key.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.key"));
      }

      PhpPsiElement value = ((ArrayHashElement)child).getValue();
      if (value != null && ArrayCreationExpressionImpl.isUnpackedArrayArgument(value.getParent())) {
        createErrorAnnotation(holder, value.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.value.with.associated.key"));
      }
    }
    else if (ArrayCreationExpressionImpl.isUnpackedArrayArgument(child)) {
      // The destructuring error is the only one reported for such an entry; the by-reference check
      // is skipped.
      if (isMultiAssignmentVariable) {
        createErrorAnnotation(holder, child, PhpBundle.message("spread.operators.in.arrays.are.not.supported.for.multiassignments.variables"));
        return;
      }

      // The entry's first child is the "..." token; the sibling right after it is '&' when the
      // entry is written "...&$x".
      if (PhpPsiUtil.isOfType(child.getFirstChild().getNextSibling(), PhpTokenTypes.opBIT_AND)) {
        createErrorAnnotation(holder, child, PhpBundle.message("it.s.not.possible.to.unpack.array.argument.by.reference"));
      }
    }
  }

  /**
   * Checks clone expressions whose operand has a known, unambiguous type. A __clone that can't be
   * reached from here is an error. Cloning an enum is also an error, offered with
   * PhpReplaceWithElementQuickFix built from the clone expression and its operand.
   */
  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    super.visitPhpUnaryExpression(expr);
    ASTNode node = expr.getNode();

    final PhpPsiElement value = expr.getValue();
    if (node != null) {
      final IElementType elementType = node.getElementType();
      if (elementType == PhpElementTypes.CLONE_EXPRESSION && value instanceof PhpTypedElement) {
        PhpType phpType = ((PhpTypedElement)value).getGlobalType();
        // An ambiguous type is left alone, so a partly unknown operand produces no error.
        if (!phpType.isAmbiguous()) {
          // methodCloneCanBeCalled is tested first; the enum check runs only when the clone is
          // callable.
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

  /**
   * True only when the type is unambiguous and each of its FQNs resolves to at least one class,
   * all of them enums.
   */
  public static boolean isEnum(@NotNull Project project, PhpType type) {
    return allResolvedTypesSatisfyCondition(project, type, PhpClass::isEnum);
  }

  /**
   * Like isEnum but for readonly classes, with one more case. A type made of a single
   * anonymous-class FQN is found through PhpCompletionContributor.findAnonymousClass near
   * position, and it counts when that class is readonly.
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

  /**
   * Returns false as soon as an FQN resolves to no class, or to some class failing condition, so
   * an unknown name and a mixed set both fail. A type whose FQNs all pass still fails when it is
   * ambiguous. Example: \A|\B, both enums and unambiguous, gives true; adding an unresolved \C
   * gives false.
   */
  private static boolean allResolvedTypesSatisfyCondition(@NotNull Project project,
                                                          PhpType type,
                                                          Condition<? super PhpClass> condition) {
    PhpIndex index = PhpIndex.getInstance(project);

    for (String t : type.getTypes()) {
      Collection<PhpClass> classes = index.getAnyByFQN(t);

      if (classes.isEmpty() || !ContainerUtil.and(classes, condition)) {
        return false;
      }
    }

    return !type.isAmbiguous();
  }

  /**
   * Decides whether __clone may be called here, leaning to true when unsure. Null, mixed,
   * callable, an unresolvable class, or a class with no __clone or a public one each return true
   * at once. Other primitive and plural types are passed over. A non-public __clone passes only
   * from inside that class or, when protected, from a class PhpType.findSuper relates to it.
   * Example: $x of type \Foo|int, where Foo has a private __clone, cloned in another class: int is
   * skipped, Foo fails both tests, and false is returned.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    for (String type : phpType.getTypes()) {
      if (PhpType.isNull(type) || PhpType.isMixedType(type) || PhpType.isCallableType(type)) {
        return true;
      }
      // Primitive and plural types have no __clone to check. object is the exception and goes on
      // to the class lookup.
      if ((PhpType.isPrimitiveType(type) || PhpType.isPluralType(type)) && !PhpType.isObject(StringUtil.toLowerCase(type))) {
        continue;
      }

      Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
      // A type that names no known class can't be checked, so the clone is allowed.
      if (classes.isEmpty()) {
        return true;
      }

      for (PhpClass clazz : classes) {
        Method clone = clazz.findMethodByName("__clone");
        final PhpModifier.Access access = clone == null ? null : clone.getAccess();
        if (clone == null || access == PhpModifier.Access.PUBLIC) {
          return true;
        }
        // The caller is the innermost class around the clone expression. Outside any class, only
        // the public and missing cases above pass.
        PhpClass callerClass = PhpPsiUtil.getParentOfClass(expr, false, PhpClass.class);
        String caller = callerClass == null ? null : callerClass.getFQN();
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

  /**
   * Runs the array-operand check and the negative-shift check on every binary expression.
   */
  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);
    checkOperatorsArraySupport(expression);
    checkBitShiftByNegativeNumber(expression);
  }

  /**
   * From PHP 7.0, reports a shift whose right operand's global type is an integer range lying
   * wholly below zero. Any other right operand, or one that isn't a typed element, passes.
   */
  private void checkBitShiftByNegativeNumber(@NotNull BinaryExpression expression) {
    final PhpLanguageLevel languageLevel = PhpLanguageLevel.current(expression.getProject());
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
   * True only for a single-type value whose int range bounds are both negative: bounds -5 and -1
   * give true, bounds -1 and 3 give false. With a union of several types, getOnlyItem passes null
   * on; a type with no range bounds gives false.
   */
  public static boolean isAlwaysNegativeNumber(PhpType type) {
    var t1 = ContainerUtil.getOnlyItem(type.getTypesWithParametrisedParts());
    Range<Integer> bounds = PhpType.getIntRangeBounds(t1);
    return bounds != null && bounds.getFrom() < 0 && bounds.getTo() < 0;
  }

  /**
   * Below PHP 8.0, minus, multiply or divide with an array on either side is reported on the whole
   * expression, with the operator's text in the message.
   */
  private void checkOperatorsArraySupport(@NotNull BinaryExpression expression) {
    Project project = expression.getProject();
    PsiElement operation = expression.getOperation();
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

  /**
   * The operand's global type, or null when the operand isn't a typed element.
   */
  private static @Nullable PhpType getType(@Nullable PsiElement operand) {
    return operand instanceof PhpTypedElement ? ((PhpTypedElement)operand).getGlobalType() : null;
  }

  /**
   * Compound assignments such as $a += 1 go through the same checks as plain assignments in
   * visitPhpAssignmentExpression.
   */
  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    visitPhpAssignmentExpression(expression);
  }

  /**
   * Recursive check that a destructuring uses one syntax throughout. A list(...) entry inside a
   * [...] target is reported with PhpReplaceWithArrayQuickFix, and a [...] entry inside a
   * list(...) target with PhpReplaceWithListQuickFix. Example: "[list($a), $b] = $x" reports
   * list($a); "list([$a], $b) = $x" reports [$a]. A [...] nested inside a [...] is searched the
   * same way in turn.
   */
  static void checkSameArrayStyle(AnnotationHolder holder, PhpPsiElement expression) {
    for (PhpPsiElement child : MultiassignmentExpressionImpl.getChildren(expression)) {
      // An entry's first child is either the list keyword or a nested array literal.
      PsiElement assignableElement = child.getFirstChild();
      if (PhpPsiUtil.isOfType(assignableElement, PhpTokenTypes.kwLIST)) {
        if (expression instanceof ArrayCreationExpression) {
          createErrorAnnotation(
            holder, child, PhpBundle.message("cannot.mix.and.list"),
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

  /**
   * Keeps only the ArrayHashElement entries, those written with a key: from ["a" => $x, $y] only
   * "a" => $x remains.
   */
  public static @NotNull @Unmodifiable Collection<PhpPsiElement> getKeyedEntries(List<? extends PhpPsiElement> variables) {
    return ContainerUtil.filter(variables, v -> v instanceof ArrayHashElement);
  }

  /**
   * Misuse of $this and $GLOBALS. Reports $this in a static method, $this in a plain named
   * function from PHP 7.1, and, from PHP 8.1, writes to $GLOBALS as a whole.
   */
  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      // The innermost function or method around the variable; null at file level, where $this
      // isn't reported.
      com.jetbrains.php.lang.psi.elements.Function f =
        PhpPsiUtil.getParentOfClass(variable, com.jetbrains.php.lang.psi.elements.Function.class);
      boolean languageLevel710plus = PhpProjectConfigurationFacade.getInstance(variable.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP710);
      // '$this' is not available in static methods, nor in plain functions since PHP 7.1
      if ((f instanceof Method && ((Method)f).isStatic()) || (!(f instanceof Method) && f != null && !f.isClosure() && languageLevel710plus)) {
        createErrorAnnotation(holder, variable.getNameNode(), PhpBundle.message("using.this.when.not.in.object.context"));
      }
    }
    else if (PhpLangUtil.equalsVariableNames("GLOBALS", variable.getName())) {
      // From PHP 8.1, writing the whole $GLOBALS array, or taking it by reference, is an error.
      // $GLOBALS['x'] = 1 is still allowed, because a $GLOBALS that is the base of an array
      // expression is skipped.
      PhpLanguageLevel languageLevel = PhpLanguageLevel.current(variable.getProject());
      if (languageLevel.isAtLeast(PhpLanguageLevel.PHP810) &&
          !PhpPsiUtil.isOfType(variable.getParent(), PhpElementTypes.tsARRAY_EXPRESSIONS)) {

        if (isReadByRef(variable) || variable.isWriteAccess(true)) {
          createErrorAnnotation(holder, variable.getNameNode(), PhpBundle.message("globals.can.only.be.modified.using.the.globals.name.value.syntax"));
        }
      }
    }
  }

  /**
   * True for "&$GLOBALS", and for "= &$GLOBALS" when the assignment token's text holds '&' (the
   * "=&" form).
   */
  private static boolean isReadByRef(Variable variable) {
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(variable, true);
    return PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opBIT_AND) ||
           (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opASGN) && prevSibling.textContains('&'));
  }

  /**
   * First-class callable syntax such as $obj->foo(...) or Foo::bar(...). After a nullsafe operator
   * in the chain is rejected, it gets the same highlighting, abstract-call and access checks as a
   * method call.
   */
  @Override
  public void visitPhpCallableMethod(PhpCallableMethod reference) {
    super.visitPhpCallableMethod(reference);

    reportNullSafeOperatorsInFirstClassCallableSyntax(reference);
    PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);
    reportAbstractMethodCalls(reference, reference.getClassReference(), resolvedElement);
    checkAccessModifiers(reference);
  }

  /**
   * A "?->" anywhere in the chain before the callable is an error. It offers two fixes:
   * PhpReplaceNullSafeInFirstClassCallableQuickFix on the operator and
   * PhpReplaceFirstClassCallableWithArrowFunQuickFix on the whole reference.
   */
  private void reportNullSafeOperatorsInFirstClassCallableSyntax(@NotNull PhpCallableMethod reference) {
    PsiElement nullSafeOperator = getNullSafeOperator((PhpBaseMemberReference)reference);
    if (nullSafeOperator != null) {
      createErrorAnnotation(holder,
                            nullSafeOperator,
                            PhpBundle.message("cannot.combine.nullsafe.operator.with.closure.creation"),
                            new PhpReplaceNullSafeInFirstClassCallableQuickFix(nullSafeOperator),
                            new PhpReplaceFirstClassCallableWithArrowFunQuickFix(reference));
    }
  }

  /**
   * Walks from the reference back through its receivers and returns the first '?' token found
   * right after one of them. Example: for $a?->b()->c(...), the receiver of c is $a?->b(), which
   * is followed by "->". The walk moves on to $a?->b(), whose receiver $a is followed by '?', and
   * that token is returned. Null when no link is nullsafe.
   */
  static @Nullable PsiElement getNullSafeOperator(@NotNull PhpBaseMemberReference memberReference) {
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


  /**
   * A call with no name is a dynamic call such as $f(). The variable is reported, with its
   * resolved type, when it is the callee, its known types include none of mixed, string, callable,
   * array or a plural type, and the call resolves to nothing. A variable with no known types
   * passes. Every call then goes through checkCallParamList.
   */
  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);

    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();

      if (name instanceof Variable) {
        PhpType type = ((Variable)name).getGlobalType();
        Set<String> types = type.filterUnknown().getTypes();

        if (!(types.isEmpty() ||
              types.contains("\\mixed") ||
              types.contains("\\string") ||
              types.contains("\\callable") ||
              types.contains("\\array") ||
              ContainerUtil.exists(types, item -> PhpType.isPluralType(item))) &&
            reference.multiResolve(false).length == 0) {
          createErrorAnnotation(
            holder,
            name,
            PhpBundle.message("function.name.must.be.callable.a.string.closure.or.class.implementing.invoke.currently.0",
                              type.toStringResolved())
          );
        }
      }
    }

    checkCallParamList(reference);
  }

  /**
   * Runs the named-argument checks for lists whose parent is a call-like ParameterListOwner, and
   * only when the language level supports named arguments.
   */
  @Override
  public void visitPhpParameterList(ParameterList list) {
    super.visitPhpParameterList(list);
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    if (owner == null) {
      return;
    }
    if (!PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(list.getProject())) {
      return;
    }
    checkNamedArguments(list, owner);
  }

  /**
   * Scans the element's direct children for a "..." token. When the next non-whitespace sibling is
   * neither an expression nor a parse-error element, the "..." itself is reported.
   */
  static void reportIncompleteSpreadOperators(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {

      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opVARIADIC)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (!(next instanceof PhpExpression) && !(next instanceof PsiErrorElement)) {
          createErrorAnnotation(holder, child, PhpBundle.message("expected.expression.after.spread.operator"));
        }
      }
    }
  }

  /**
   * Runs the named-argument checks in order: positional after named, then duplicates, then unknown
   * names. The unknown-name check needs the parameters of the resolved functions and of the
   * methods overriding them. It is dropped when nothing resolves or any of those parameters is
   * variadic, because a variadic parameter collects extra named arguments.
   */
  private void checkNamedArguments(ParameterList list, ParameterListOwner owner) {
    List<PsiElement> parameters = Arrays.asList(list.getParameters());
    // Index of the first argument written with a name, or -1; with none, there is nothing to
    // check.
    int firstNamedIdentifier = ContainerUtil.indexOf(parameters, item -> ParameterListImpl.getNameIdentifier(item) != null);
    if (firstNamedIdentifier < 0) {
      return;
    }
    checkPositionalArgumentsAfterNamed(parameters, firstNamedIdentifier);
    Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions = resolveFunctions(owner);

    checkDuplicateNamesNamedArguments(parameters, resolvedFunctions);

    // Parameters of every resolved function, deduplicated in a set.
    Collection<Parameter> functionParameters = resolvedFunctions.stream()
      .flatMap(f -> Arrays.stream(f.getParameters()))
      .collect(Collectors.toSet());

    // Parameters declared only by overriding methods. A real method is swapped for the methods
    // overriding it; a doc method or a plain function maps to itself, and its parameters are then
    // filtered out as already known. So a call on a base class may use a name found only in a
    // subclass override without an error.
    Collection<Parameter> overriddenMethodParameters = resolvedFunctions.stream()
      .flatMap(f -> f instanceof Method && !(f instanceof PhpDocMethod) ? overridingMethods((Method) f) : Stream.of(f))
      .flatMap(f -> Arrays.stream(f.getParameters()))
      .filter(p -> !functionParameters.contains(p))
      .collect(Collectors.toSet());

    if (resolvedFunctions.isEmpty() ||
        ContainerUtil.exists(functionParameters, item -> item.isVariadic()) ||
        ContainerUtil.exists(overriddenMethodParameters, item -> item.isVariadic())) {
      return;
    }

    checkUnresolvedNamedArguments(parameters, functionParameters, overriddenMethodParameters);
  }

  /**
   * Methods overriding the given one, leaving out those declared in traits. The processor always
   * returns true, so the whole hierarchy is walked.
   */
  private static Stream<Method> overridingMethods(Method method) {
    Collection<Method> methods = new ArrayList<>();
    PhpClassHierarchyUtils.processOverridingMethods(
      method,
      new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<>() {
        @Override
        public boolean process(@NotNull Method member, @NotNull PhpClass subClass, @NotNull PhpClass baseClass) {
          if (!subClass.isTrait()) {
            methods.add(member);
          }
          return true;
        }
      }
    );
    return methods.stream();
  }

  /**
   * The functions the owner's reference resolves to, without duplicates; empty when the owner
   * gives no reference. Resolve results that aren't functions are dropped.
   */
  public static Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions(@Nullable ParameterListOwner owner) {
    PhpReference referenceToResolve = getReferenceToResolve(owner);
    if (referenceToResolve == null) {
      return Collections.emptyList();
    }
    return StreamEx.of(referenceToResolve.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(com.jetbrains.php.lang.psi.elements.Function.class)
      .collect(Collectors.toSet());
  }

  /**
   * An attribute or a new expression is resolved through its class reference. Any other owner is
   * used only when it is a reference itself; otherwise the result is null.
   */
  @Nullable
  public static PhpReference getReferenceToResolve(@Nullable ParameterListOwner owner) {
    if (owner instanceof PhpAttribute) {
      return ((PhpAttribute)owner).getClassReference();
    }
    if (owner instanceof NewExpression) {
      return ((NewExpression)owner).getClassReference();
    }
    return ObjectUtils.tryCast(owner, PhpReference.class);
  }

  /**
   * Reports each named argument whose name appears in neither parameter list. Matching ignores
   * case, because getParametersNames builds case-insensitive sets. Positional arguments are
   * skipped.
   */
  private void checkUnresolvedNamedArguments(Collection<? extends PsiElement> arguments,
                                             Collection<? extends Parameter> resolvedFunctionParameters,
                                             Collection<? extends Parameter> overrridenMethodParameters) {
    Collection<String> parametersNames = getParametersNames(resolvedFunctionParameters);
    Collection<String> overriddenParametersNames = getParametersNames(overrridenMethodParameters);
    for (PsiElement argument : arguments) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
      if (nameIdentifier == null) {
        continue;
      }
      String name = nameIdentifier.getText();

      if (!parametersNames.contains(name) && !overriddenParametersNames.contains(name)) {
        createErrorOnNamedArgument(nameIdentifier, PhpBundle.message("unknown.named.parameter", name));
      }
    }
  }

  @NotNull
  private static Collection<String> getParametersNames(Collection<? extends Parameter> resolvedFunctionParameters) {
    return resolvedFunctionParameters
      .stream()
      .map(Parameter::getName)
      .collect(Collectors.toCollection(() -> CollectionFactory.createCaseInsensitiveStringSet()));
  }

  /**
   * Marks a named argument that maps to a parameter an earlier argument already took. Example: for
   * function f($a, $b), the call f(1, a: 2) maps argument 0 to "a" by position and argument 1 to
   * "a" by name. The second add fails, so "a:" is reported. A positional argument that repeats a
   * name isn't reported, as it has no name identifier to mark.
   */
  private void checkDuplicateNamesNamedArguments(List<PsiElement> arguments,
                                                 Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions) {
    Set<String> alreadyMappedParameterNames = new HashSet<>();
    for (int i = 0; i < arguments.size(); i++) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));
      String nameOfMappedParam = getNameOfMappedParam(resolvedFunctions, arguments, nameIdentifier, i);
      if (nameOfMappedParam != null && !alreadyMappedParameterNames.add(nameOfMappedParam) && nameIdentifier != null) {
        String message = PhpBundle.message("named.parameter.overwrites.previous.argument");
        createErrorOnNamedArgument(nameIdentifier, message);
      }
    }
  }

  /**
   * Name of the parameter that argument i maps to, across all resolved functions. With nothing
   * resolved, or when a mapped parameter is variadic, the argument's own name is used (null for a
   * positional argument). Otherwise it is the single name the functions agree on, or null when
   * they map the argument to differently named parameters, since getOnlyItem gives null for a set
   * whose size isn't one.
   */
  @Nullable
  private static String getNameOfMappedParam(Collection<? extends com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions,
                                             List<PsiElement> arguments,
                                             PsiElement nameIdentifier,
                                             int i) {
    Set<Parameter> mappedParameters = resolvedFunctions.stream()
      .map(f -> PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    if (resolvedFunctions.isEmpty() ||
        ContainerUtil.exists(mappedParameters, item -> item.isVariadic())) {
      return nameIdentifier != null ? nameIdentifier.getText() : null;
    }

    return ContainerUtil.getOnlyItem(ContainerUtil.map2Set(mappedParameters, item -> item.getName()));
  }

  /**
   * The same mapping against one known parameter list, without resolving anything.
   */
  @Nullable
  public static String getNameOfMappedParam(List<? extends PsiElement> arguments, List<? extends Parameter> functionParameters, int i) {
    return getNameOfMappedParam(functionParameters, ParameterListImpl.getNameIdentifier(arguments.get(i)), i);
  }

  @Nullable
  private static String getNameOfMappedParam(List<? extends Parameter> functionParameters,
                                             PsiElement nameIdentifier,
                                             int i) {
    // Example: with parameters ($x, $y), positional argument 1 maps to "y", positional argument 2
    // maps to null, and "x: 5" maps to "x".
    return nameIdentifier != null ? nameIdentifier.getText() :
           i < functionParameters.size() ? functionParameters.get(i).getName() : null;
  }

  /**
   * Error over the name and its colon, drawn with the theme's named-argument attributes merged
   * with its error attributes rather than the plain error look.
   */
  private void createErrorOnNamedArgument(PsiElement nameIdentifier, @Nls String message) {
    TextRange range = getRangeWithColon(nameIdentifier);
    holder.newAnnotation(HighlightSeverity.ERROR, message)
      .range(range)
      .enforcedTextAttributes(getInvalidNamedArgumentTextAttributes())
      .create();
  }

  /**
   * Range from the start of the name to the end of the next non-whitespace sibling, normally the
   * ':', so "foo:" is covered whole. Without a sibling, only the name is covered.
   */
  @NotNull
  public static TextRange getRangeWithColon(PsiElement nameIdentifier) {
    PsiElement colon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
    if (colon == null) {
      return nameIdentifier.getTextRange();
    }

    return TextRange.create(nameIdentifier.getTextRange().getStartOffset(), colon.getTextRange().getEndOffset());
  }

  /**
   * Reads both attribute sets from the scheme for the current UI theme on every call, so the
   * result follows the theme in use.
   */
  private static TextAttributes getInvalidNamedArgumentTextAttributes() {
    EditorColorsScheme theme = EditorColorsManager.getInstance().getSchemeForCurrentUITheme();
    TextAttributes namedArgument = theme.getAttributes(PhpHighlightingData.NAMED_ARGUMENT);
    TextAttributes error = theme.getAttributes(CodeInsightColors.ERRORS_ATTRIBUTES);
    return TextAttributes.merge(namedArgument, error);
  }

  /**
   * Every argument without a name after the first named one is an error: in f(a: 1, 2, b: 3) only
   * 2 is reported.
   */
  private void checkPositionalArgumentsAfterNamed(List<? extends PsiElement> parameters, int firstNamedIdentifier) {
    for (int i = firstNamedIdentifier + 1; i < parameters.size(); i++) {
      if (ParameterListImpl.getNameIdentifier(parameters.get(i)) == null) {
        createErrorAnnotation(holder, parameters.get(i), PhpBundle.message("cannot.use.positional.argument.after.named.argument"));
      }
    }
  }

  /**
   * Checks argument order around unpacking, then checks the default values the call leaves in
   * place. lastUnpacked starts at Integer.MAX_VALUE, so nothing is reported before an unpacking is
   * seen. After f(...$a), every later positional argument is an error; a named one is allowed from
   * PHP 8.1 and reported with its own message before that.
   */
  private void checkCallParamList(FunctionReference reference) {
    List<PsiElement> callParams = Arrays.asList(reference.getParameters());
    int lastUnpacked = Integer.MAX_VALUE;
    for (int i = 0; i < callParams.size(); i++) {
      PsiElement callArgument = callParams.get(i);
      if (PhpPsiUtil.isArgumentUnpacking(callArgument)) {
        lastUnpacked = i;
      }
      // An unpacking argument sets lastUnpacked to its own index and so isn't reported itself;
      // f(...$a, ...$b) is accepted.
      if (lastUnpacked < i) {
        @Nls String message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking");
        if (ParameterListImpl.getNameIdentifier(callArgument) != null) {
          if (PhpLanguageLevel.current(callArgument.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
            continue;
          }
          else {
            message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking.named.argument.81");
          }
        }
        createErrorAnnotation(holder, callArgument, message);
      }
    }

    // The call is reported when every resolved function leaves out an optional parameter whose
    // default doesn't fit its declared type under this file's strict_types setting. Non-PHP files
    // and calls that resolve to nothing are skipped.
    Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions = resolveFunctions(reference);
    PsiFile containingFile = reference.getContainingFile();
    if (containingFile instanceof PhpFile &&
        !resolveFunctions.isEmpty() &&
        ContainerUtil.all(resolveFunctions,
                          item -> hasOptionalArgumentWithIncompatibleDefaultType((PhpFile)containingFile, item, callParams))) {
      createErrorAnnotation(holder, reference,
                            PhpBundle.message("function.has.parameter.with.incompatible.default.value.type"));
    }
  }

  /**
   * Maps each argument to its declared parameter, then looks at the parameters no argument
   * reached. Any such parameter whose default isn't computable at compile time and doesn't fit the
   * declared type makes this true.
   */
  private static boolean hasOptionalArgumentWithIncompatibleDefaultType(PhpFile containingFile,
                                                                        com.jetbrains.php.lang.psi.elements.Function f,
                                                                        List<PsiElement> arguments) {
    List<Parameter> declParams = Arrays.asList(f.getParameters());
    Set<Parameter> resolvedParams = IntStream.range(0, arguments.size())
      .mapToObj(i -> PhpParamsInspection.getMappedParam(arguments, declParams, i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    Project project = f.getProject();
    return declParams.stream()
      .filter(p -> !((ParameterImpl)p).isComputableCompileTimeDefaultValue())
      .filter(p -> !resolvedParams.contains(p))
      .anyMatch(p -> !isDefaultParameterValueCompatibleInCallSiteContainingFile(containingFile, project, p));
  }

  /**
   * Compares the declared type with the default value's type, both made global. Strictness is
   * taken from the calling file's strict_types setting, and the compile-time flag is passed as
   * false.
   */
  private static boolean isDefaultParameterValueCompatibleInCallSiteContainingFile(PhpFile containingFile, Project project, Parameter p) {
    return isDefaultValueCompatibleWithParameterType(project, p.getDeclaredType().global(project),
                                                     ((ParameterImpl)p).getDefaultValueType().global(project),
                                                     PhpCodeInsightUtil.isStrictTypes(containingFile),
                                                     false);
  }

  /**
   * Class constant fetches: access modifiers, the type of a dynamic Foo::{expr} name, and the
   * static-member-on-trait problem found by PhpAccessingStaticMembersOnTraitInspection. The
   * inspection's message and fixes are reused here as an error.
   */
  @Override
  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    super.visitPhpClassConstantReference(reference);
    checkAccessModifiers(reference);
    checkStaticClassConstantFetchArgument(reference);
    ProblemDescriptor descriptor = PhpAccessingStaticMembersOnTraitInspection.createProblemDescriptor(
      reference,
      (containingClass, name) -> containingClass.findFieldByName(name, true),
      true
    );
    if (descriptor != null) {
      // The inspection's fixes are cast to ModCommandAction, so each fix it supplies must be of
      // that kind. With no fixes, an empty array is used.
      ModCommandAction[] fixes = descriptor.getFixes() == null
                                 ? ModCommandAction.EMPTY_ARRAY
                                 : ContainerUtil.map2Array(descriptor.getFixes(),
                                                           ModCommandAction.class,
                                                           (QuickFix item) -> (ModCommandAction)item);
      createErrorAnnotation(holder, descriptor.getStartElement(), descriptor.getDescriptionTemplate(), fixes);
    }
  }

  /**
   * For a dynamic fetch written Foo::{expr}, the expression between the braces must be able to be
   * a string; one typed int, for example, is reported.
   */
  private void checkStaticClassConstantFetchArgument(ClassConstantReference reference) {
    PsiElement lastChild = reference.getLastChild();
    if (PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRBRACE)) {
      // the looked-up expression is the one right after the opening brace
      PsiElement lookUpExpression = PhpPsiUtil.getChildByCondition(
        reference,
        e -> PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(e, true), PhpTokenTypes.chLBRACE));
      if (lookUpExpression != null && !mayBeStringType(lookUpExpression)) {
        createErrorAnnotation(holder, lookUpExpression, PhpBundle.message("class.constant.reference.fetch.with.non.string.type"));
      }
    }
  }

  /**
   * A string literal is accepted. A typed element is accepted when its type is ambiguous or shares
   * a type with PhpType.STRING. Anything else, including null, is refused.
   */
  private static boolean mayBeStringType(@Nullable PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      return true;
    }
    if (element instanceof PhpTypedElement typedElement) {
      PhpType globalType = (typedElement).getGlobalType();
      return globalType.isAmbiguous() || PhpType.intersects(globalType, PhpType.STRING);
    }
    return false;
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    super.visitPhpFieldReference(reference);
    checkAccessModifiers(reference);
    checkClassNameLiteral(reference);

    PsiElement target = reference.resolve();
    final ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      // A @property from a doc comment gets the magic-member color. A declared field is colored by
      // its access, except for a variable-variable name, a ::class literal and a static access.
      if (target instanceof PhpDocPsiElement) {
        highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      }
      else {
        PsiElement parent = nameNode.getPsi().getParent();
        // don't highlight names of dynamic property accesses
        if (!(parent instanceof Variable && VariableImpl.isVariableVariable((Variable)parent)) &&
            !FieldReferenceImpl.isClassNameLiteral(reference) &&
            !reference.getReferenceType().isStatic()) {
          highlightInfo(nameNode, getInstanceFieldHighlightingData(ObjectUtils.tryCast(target, Field.class)));
        }
      }
    }

    // The fields the reference resolves to, grouped into runs of neighbours sharing a containing
    // class. onlyOne keeps the run only when there is exactly one run, so fields from two
    // different classes give null and skip the doc-property check.
    Collection<Field> resolvedFields = reference.multiResolveStrict(Field.class);
    List<Field> unambiguousFields = StreamEx.of(resolvedFields).groupRuns((f, s) -> f.getContainingClass() == s.getContainingClass())
      .collect(MoreCollectors.onlyOne())
      .orElse(null);

    // The first non-constant field of that single run, or null.
    Field resolvedTarget = unambiguousFields != null ? ContainerUtil.find(unambiguousFields, f -> !f.isConstant()) : null;
    checkDocPropertyAccess(reference, resolvedTarget);
    // Writes to the property itself. An enum's properties may not be written. On a readonly class,
    // a property that resolves to nothing or only to doc properties would be created dynamically,
    // which is an error.
    if (VariableImpl.isLocalWriteAccess(reference)) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        PhpType globalType = classReference.getGlobalType();
        if (isEnum(classReference.getProject(), globalType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("enum.properties.are.immutable"));
        }
        // ContainerUtil.all is true for an empty collection, so an unresolved property name also
        // counts here.
        if (ContainerUtil.all(resolvedFields, item -> item instanceof PhpDocPsiElement) &&
            isReadonlyClass(classReference.getProject(), globalType, reference)) {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.declare.dynamic.properties.in.readonly.class"));
        }
      }
    }
  }


  private void checkDocPropertyAccess(FieldReference reference, PsiElement target) {
    if (target instanceof PhpDocProperty && target.getParent() instanceof PhpDocTag) {
      PsiElement parent = reference.getParent();
      final CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();
      if (nameCS.equals("@property-read")) {
        if (parent instanceof ArrayAccessExpression && parent.getParent() instanceof AssignmentExpression &&
            ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent() ||
            parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference ||
            parent instanceof UnaryExpression &&
            PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation()))) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.read"));
        }
      }
      else if (nameCS.equals("@property-write")) {
        if (!(parent instanceof AssignmentExpression) ||
            ((AssignmentExpression)parent).getVariable() != reference ||
            parent instanceof SelfAssignmentExpression) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.write"));
        }
      }
    }
  }

  /**
   * Reports $x::class when $x has a known type that isn't mixed, isn't object-like, doesn't share
   * a type with callable, and leaves nothing after filterPrimitives, as with an int. An empty type
   * passes.
   */
  private void checkClassNameLiteral(@NotNull FieldReference reference) {
    if (FieldReferenceImpl.isClassNameLiteral(reference)) {
      final PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        final PhpType type = classReference.getGlobalType();
        if (!type.isEmpty() && !PhpType.MIXED.equals(type) &&
            !PhpType.isSubType(PhpType.OBJECT, type) && !PhpType.intersects(PhpType.CALLABLE, type) &&
            type.filterPrimitives().isEmpty()) {
          createErrorAnnotation(holder, reference, PhpBundle.message("cannot.use.class.on.primitive.type"));
        }
      }
    }
  }

  /**
   * True when the receiver is $this. Inside a class, also true when the receiver's type is
   * unambiguous and every one of its FQNs names that class, directly or in its self-signed form.
   * No receiver, or no enclosing class, gives false.
   */
  private static boolean isFieldAccessLocal(FieldReference reference) {
    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }
    if (classReference instanceof Variable && "this".contentEquals(((Variable)classReference).getNameCS())) {
      return true;
    }
    PhpClass containingClass = PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class);
    if (containingClass == null) {
      return false;
    }
    PhpType type = classReference.getType();
    String containingClassFQN = containingClass.getFQN();
    return !type.isAmbiguous() && ContainerUtil.all(type.getTypes(), t -> isReferencedToCurrentClass(t, containingClassFQN));
  }

  private static boolean isReferencedToCurrentClass(String type, @NotNull @NlsSafe String classFQN) {
    return PhpLangUtil.equalsClassNames(type, classFQN) || PhpLangUtil.equalsClassNames(type, PhpTypeSignatureKey.SELF_CLASS.sign(classFQN));
  }

  /**
   * Method calls: highlighting, direct __clone calls, abstract calls, access modifiers and the
   * argument list. A __clone call is allowed only as parent::__clone() or inside a trait use rule.
   * When a direct __clone call is reported, the remaining checks are skipped for that call.
   */
  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    super.visitPhpMethodReference(reference);

    final PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);

    final PhpExpression classReference = reference.getClassReference();
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS()) && classReference!= null && !(reference.getParent() instanceof PhpTraitUseRule)) {
      if (!PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        final ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        createErrorAnnotation(holder, nameNode, PhpBundle.message("an.object.s.clone.method.cannot.be.called.directly"));
        return;
      }
    }

    reportAbstractMethodCalls(reference, classReference, resolvedElement);

    checkAccessModifiers(reference);
    checkCallParamList(reference);
  }

  /**
   * Reports Foo::bar(), parent::bar() and similar calls when every target the call resolves to is
   * an abstract method reachable in the named class's own hierarchy
   * (isAvailableForCallAbstractMethodInsideHierarchy). Instance calls and trait use rules are
   * skipped.
   */
  private void reportAbstractMethodCalls(PhpReference reference, PhpExpression classReference, PsiElement resolvedElement) {
    if (!(classReference instanceof ClassReference) || reference.getParent() instanceof PhpTraitUseRule) {
      return;
    }
    // The enclosing method, searched without leaving the namespace; null outside a method.
    Method containingMethod = (Method)PhpPsiUtil.getParentByCondition(reference, Method.INSTANCEOF, PhpNamespace.INSTANCEOF);
    Collection<PsiElement> results = ContainerUtil.map(reference.multiResolve(false), ResolveResult::getElement);
    if (!results.isEmpty() &&
        ContainerUtil.and(
          results, r -> isAvailableForCallAbstractMethodInsideHierarchy((ClassReference)classReference, r, containingMethod))) {

      // The message names the first resolved target's class and method. Nothing is reported when
      // that target isn't a method with a containing class.
      final PhpClass resolvedMethodContainingClass = resolvedElement instanceof Method ? ((Method)resolvedElement).getContainingClass(): null;
      if (resolvedMethodContainingClass != null) {
        createErrorAnnotation(holder, reference, PhpBundle.message("cannot.call.abstract.method.0.1",
                                                                        resolvedMethodContainingClass.getName(),
                                                                        ((Method)resolvedElement).getName()));
      }
    }
  }

  private void highlightMethodReference(@NotNull PhpReference reference, @Nullable PsiElement resolvedElement) {
    if (resolvedElement instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    else {
      PhpBaseMemberReference baseMemberReference = ObjectUtils.tryCast(reference, PhpBaseMemberReference.class);
      final boolean isStatic = baseMemberReference != null && baseMemberReference.isStatic();
      highlightInfo(reference.getNameNode(),
                    isStatic
                    ? PhpHighlightingData.STATIC_METHOD_CALL
                    : getInstanceMethodHighlightingData(ObjectUtils.tryCast(resolvedElement, Method.class)));
    }
  }

  /**
   * True when r is an abstract method that this call would really invoke. A trait's abstract
   * method is excluded. So is a call through a special name such as self, parent or static
   * (isClassNameSpecial) from a non-static method of an abstract class that inherits the method's
   * class, since a concrete subclass supplies the body at run time. Otherwise the method must be
   * found in the named class's hierarchy.
   */
  private static boolean isAvailableForCallAbstractMethodInsideHierarchy(ClassReference classReference,
                                                                         PsiElement r,
                                                                         Method containingMethod) {
    if (!(r instanceof Method) || !((Method)r).isAbstract()) {
      return false;
    }
    final PhpClass containingClass = ((Method)r).getContainingClass();
    if (containingClass != null) {
      if (containingClass.isTrait()) {
        return false;
      }
      if (PhpLangUtil.isClassNameSpecial(classReference.getName()) &&
          containingMethod != null && !containingMethod.isStatic()) {
        final PhpClass referenceContainingClass = containingMethod.getContainingClass();
        if (PhpClassHierarchyUtils.isSuperClass(containingClass, referenceContainingClass, false, false) &&
            referenceContainingClass.isAbstract()) {
          return false;
        }
      }
    }

    return isInsideClassHierarchyWithoutMixins(classReference, (Method)r);
  }

  /**
   * Walks the methods of each class the reference resolves to, and stops both loops as soon as the
   * given method is met.
   */
  private static boolean isInsideClassHierarchyWithoutMixins(ClassReference classReference, Method method) {
    final Ref<Boolean> res = new Ref<>(Boolean.FALSE);

    for (PhpClass phpClass : classReference.multiResolveStrict(PhpClass.class)) {
      if (res.get()) {
        break;
      }
      PhpClassHierarchyUtils.processMethods(phpClass, phpClass, (member, subClass, baseClass) -> {
        if (method.equals(member)) {
          res.set(Boolean.TRUE);
          return false;
        }
        return true;
      }, false, false);
    }
    return res.get();
  }

  /**
   * Highlight key chosen by access; a missing method is treated as public.
   */
  private static TextAttributesKey getInstanceMethodHighlightingData(@Nullable Method method) {
    final PhpModifier.Access access = method != null ? method.getAccess() : PhpModifier.Access.PUBLIC;
    return switch (access) {
      case PUBLIC -> PhpHighlightingData.INSTANCE_METHOD_CALL;
      case PRIVATE -> PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL;
      case PROTECTED -> PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL;
    };
  }

  private void checkAccessModifiers(PhpReference reference) {
    if (reference instanceof PhpBaseMemberReference) {
      checkAccessModifiers((PhpBaseMemberReference)reference);
    }
  }

  /**
   * Works out whether one resolved member is reachable here. The access visible from the current
   * scope is compared with the member's access: PRIVATE inside the declaring class, PROTECTED in a
   * related class, PUBLIC elsewhere. Only when the visible access is weaker does a non-public
   * descriptor come back, carrying the magic method (__call, __callStatic, __get or __set) that
   * could still serve the access. A reference with no receiver counts as public.
   */
  private @NotNull static PhpResolvedElementAccessDescriptor resolveAccess(@NotNull PhpBaseMemberReference reference,
                                                                           PhpClassMember resolvedMember) {
    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return PhpResolvedElementAccessDescriptor.PUBLIC;
    }

    final PhpClass declaringClass = resolvedMember.getContainingClass();
    final PhpModifier.Access resolvedElementAccess = resolvedMember.getModifier().getAccess();

    // The classes this reference's code runs in: the class a closure is bound to, otherwise the
    // enclosing class.
    final Collection<PhpClass> current = resolveCurrentScope(reference, resolvedElementAccess);

    final PhpModifier.Access accessibleAccess = getStrictestAccessibleInContextReferenceAccess(reference, declaringClass, current);
    if (accessibleAccess.isWeakerThan(resolvedElementAccess)) {
      // Method references look for __callStatic or __call depending on static use; field
      // references look for __set on a write and __get on a read. Other members have no magic
      // method.
      final String magicMethodForCheck;
      if (reference instanceof MethodReference || reference instanceof PhpCallableMethod) {
        magicMethodForCheck = reference.isStatic() ? "__callStatic" : "__call";
      }
      else if (reference instanceof FieldReference) {
        magicMethodForCheck = ((FieldReference)reference).isWriteAccess() ? "__set" : "__get";
      }
      else {
        magicMethodForCheck = null;
      }
      // The magic method may be on the declaring class, or on a current class reached through
      // $this or through its own name (hasMagic).
      boolean hasMagic = declaringClass != null &&
                         PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(), PhpIndex.getInstance(resolvedMember.getProject()), magicMethodForCheck);

      if (!hasMagic && !current.isEmpty()) {
        hasMagic = ContainerUtil.exists(current, c -> hasMagic(reference, resolvedMember, classReference, c, magicMethodForCheck));
      }
      // For $this->x, the error stands only when the member is also found by provider-free AST
      // inference; otherwise the access is treated as public.
      if (PhpLangUtil.isThisReference(classReference) && !foundInNativeInferredType(reference, resolvedMember)) {
        return PhpResolvedElementAccessDescriptor.PUBLIC;
      }
      // When MemberReferenceImpl.mayHaveDynamicClassFQN is false and the member is found through
      // NAIVE_PEST_TYPE_PROVIDER, the access is also treated as public.
      if (!MemberReferenceImpl.mayHaveDynamicClassFQN(reference) && foundInPestInferredType(reference, resolvedMember)) {
        return PhpResolvedElementAccessDescriptor.PUBLIC;
      }
      return new PhpResolvedElementAccessDescriptor(resolvedElementAccess,
                                                    accessibleAccess,
                                                    hasMagic ? magicMethodForCheck : null);
    }

    return PhpResolvedElementAccessDescriptor.PUBLIC;
  }

  /**
   * Reports a member reached through a receiver it can't be accessed from. Of the descriptors for
   * all resolved members, the one with the highest resolved access level decides. A usable magic
   * method turns the error into a weak warning. Otherwise it is an error with
   * PhpAdjustMemberAccessFix set to the access visible here, unless Mockery's allowance for
   * protected calls covers it.
   */
  private void checkAccessModifiers(@NotNull PhpBaseMemberReference reference) {
    final ASTNode nameNode = reference.getNameNode();
    if (nameNode == null || nameNode.getTextLength() == 0) {
      return;
    }

    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return;
    }

    final Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);

    // Each resolved member gets its own descriptor. max picks one by the resolved access level; no
    // resolved members gives null, which ends the check.
    final PhpResolvedElementAccessDescriptor resolvedAccess =
      resolvedMembers.stream()
        .map(e -> resolveAccess(reference, e))
        .max(Comparator.comparingInt(e -> e.myResolvedElementAccess.getLevel()))
        .orElse(null);

    if (resolvedAccess == null || resolvedAccess.myResolvedElementAccess.isPublic()) {
      return;
    }

    if (resolvedAccess.myResolvedClassMagicMethodName != null) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, PhpBundle.message("member.has.0.access.but.class.has.magic.method.1", resolvedAccess.myResolvedElementAccess, resolvedAccess.myResolvedClassMagicMethodName))
        .range(nameNode)
        .create();
    } else if (!isMockeryReferenceWithAllowProtectedCall(reference, resolvedMembers, resolvedAccess)) {
      holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("member.has.0.access", resolvedAccess.myResolvedElementAccess))
        .range(nameNode)
        .withFix(new PhpAdjustMemberAccessFix(reference, resolvedAccess.myAccessibleInContextAccess))
        .create();
    }
  }

  /**
   * True for a protected method call when one resolved member is a protected method and
   * PhpMockeryInvalidMockingMethodInspection finds the receiver created locally with protected
   * calls allowed.
   */
  private static boolean isMockeryReferenceWithAllowProtectedCall(@NotNull PhpBaseMemberReference reference,
                                                                  Collection<? extends PhpClassMember> resolvedMembers,
                                                                  PhpResolvedElementAccessDescriptor resolvedAccess) {
    return reference instanceof MethodReference &&
           resolvedAccess.myResolvedElementAccess.isProtected() &&
           ContainerUtil.exists(resolvedMembers, (m) -> m instanceof Method && ((Method)m).getModifier().isProtected()) &&
           PhpMockeryInvalidMockingMethodInspection.isInitialisedLocallyWithAllowingProtectedCall(reference,
                                                                                                  new Ref<>(Boolean.FALSE),
                                                                                                  false);
  }

  /**
   * True when resolving with NAIVE_THIS_TYPE_PROVIDER still reaches the member.
   */
  private static boolean foundInNativeInferredType(PhpBaseMemberReference reference, PsiElement resolvedElement) {
    return reference.resolveGlobal(NAIVE_THIS_TYPE_PROVIDER).contains(resolvedElement);
  }

  private static boolean foundInPestInferredType(PhpBaseMemberReference reference, PsiElement resolvedElement) {
    return reference.resolveGlobal(NAIVE_PEST_TYPE_PROVIDER).contains(resolvedElement);
  }

  /**
   * Whether the current class's magic method excuses the access. This applies only to a receiver
   * that is $this or names the current class. It doesn't apply from inside that very magic method,
   * so a private field read inside __get isn't excused by __get.
   */
  private static boolean hasMagic(PhpBaseMemberReference reference, PsiElement resolvedElement, PhpExpression classReference, PhpClass current,
                                  String magicMethodForCheck) {
    final String classReferenceName = classReference.getName();
    if (!PhpLangUtil.isThisReference(classReferenceName) && !PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
      return false;
    }

    Method currentMethod = PhpPsiUtil.getParentOfClass(reference, Method.class);

    return (currentMethod == null || !PhpLangUtil.equalsMethodNames(magicMethodForCheck, currentMethod.getNameCS())) &&
           PhpCodeInsightUtil.hasMagicMethod(current.getType(), PhpIndex.getInstance(resolvedElement.getProject()), magicMethodForCheck);
  }

  public static @NotNull Collection<PhpClass> resolveCurrentScope(PhpReference reference, final PhpModifier.Access resolvedElementAccess) {
    final com.jetbrains.php.lang.psi.elements.Function parentFunction =
      PhpPsiUtil.getParentOfClass(reference, com.jetbrains.php.lang.psi.elements.Function.class);
    if (parentFunction != null && parentFunction.isClosure()) {
      final PhpIndex index = PhpIndex.getInstance(reference.getProject());
      // The scope's type is made global and its primitives are filtered out before the index
      // lookup, so only class FQNs are looked up.
      final Set<PhpClass> classes = getClosureBoundType(parentFunction, true)
        .global(reference.getProject()).filterPrimitives().getTypes().stream()
        .flatMap(s -> index.getAnyByFQN(s).stream())
        .collect(Collectors.toSet());
      final List<PhpClass> closureBoundClasses =
        new ArrayList<>(PhpReferenceImpl.extendedResolve2(reference, classes));
      if (!closureBoundClasses.isEmpty()) {
        return closureBoundClasses;
      }
    }

    PhpClass current = PhpClassImpl.getContainingClass(reference);

    if (current == null && resolvedElementAccess != PhpModifier.Access.PUBLIC) {
      // analyze local (inside function) $this = new SomeClass variable
      current = resolveThis(reference);
    }

    return current != null ? Collections.singleton(current) : Collections.emptyList();
  }

  /**
   * Type of the scope a closure is rebound to. An inline rebinding such as (function ()
   * {})->bindTo($o, Foo::class) wins. Otherwise, when the closure is assigned to a variable, later
   * uses of that variable are searched. Empty when the function isn't a closure expression or
   * nothing rebinds it.
   */
  public static @NotNull PhpType getClosureBoundType(com.jetbrains.php.lang.psi.elements.Function function, boolean searchForScope) {
    final PsiElement expression = function.getParent();
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CLOSURE)) {
      PsiElement parent = PhpParametersFolder.getParentSkipParentheses(expression);
      PhpType inlineClosureReboundScope = getClosureReboundScope(expression, expression, searchForScope);
      if (!inlineClosureReboundScope.isEmpty()) {
        return inlineClosureReboundScope;
      }
      if (parent instanceof AssignmentExpression) {
        final PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
        if (((AssignmentExpression)parent).getValue() == expression && variable instanceof Variable) {
          return getClosureBoundClassesFromVariableUsage((Variable)variable, searchForScope);
        }
      }
    }

    return PhpType.EMPTY;
  }



  /**
   * Follows control flow forward from the variable's access. Each later read of the same name is
   * checked for a rebinding and adds its scope type; a write to the name stops the walk. Example:
   * after $f = function () {};, the read in $f->bindTo($o, A::class) adds A.
   */
  @NotNull
  private static PhpType getClosureBoundClassesFromVariableUsage(final Variable variable, boolean searchForScope) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return PhpType.EMPTY;
    }

    final CharSequence variableName = instruction.getVariableName();
    final PhpType res = new PhpType();

    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          return true;
        }

        if (instruction.getAccess().isWrite()) {
          return false;
        }

        res.add(getClosureReboundScope(instruction.getAnchor(), variable, searchForScope));

        return super.processAccessVariableInstruction(instruction);
      }
    });

    return res;
  }

  /**
   * The anchor rebinds when it is an argument, in which case the enclosing method call is checked
   * (as in Closure::bind($f, ...)), or when it is the receiver of a method call ($f->bindTo(...)).
   * Anything else gives an empty type.
   */
  private static PhpType getClosureReboundScope(PsiElement anchor, PsiElement variable, boolean searchForScope) {
    PsiElement parent = PhpParametersFolder.getParentSkipParentheses(anchor);

    if (parent instanceof ParameterList) {
      return getReboundScopeType(PhpPsiUtil.getParentOfClass(parent, MethodReference.class), variable, searchForScope);
    }
    else if ((parent instanceof MethodReference) && (PhpPsiUtil.unparenthesize(((MethodReference)parent).getClassReference()) == anchor)) {
      return getReboundScopeType(((MethodReference)parent), variable, searchForScope);
    }

    return PhpType.EMPTY;
  }

  /**
   * Picks the bind or bindTo argument that holds the new scope (searchForScope) or the new $this.
   * Example: Closure::bind($fn, $obj, Foo::class) gives argument 2 for the scope and 1 for $this;
   * $fn->bindTo($obj, Foo::class) gives 1 and 0. The bindTo form counts only when its receiver is
   * the closure or variable being traced.
   */
  @Nullable
  private static PsiElement getReboundArgument(MethodReference methodReference,
                                               @Nullable PsiElement originalClassReference,
                                               boolean searchForScope) {
    if (PhpLangUtil.equalsMethodNames("bind", methodReference.getName()) ||
        PhpLangUtil.equalsMethodNames("bindTo", methodReference.getName())) {

      PhpExpression classReference = methodReference.getClassReference();

      // static Closure::bind takes the closure as its first argument, so the others are shifted by one
      if (classReference instanceof ClassReference &&
          methodReference.isStatic() &&
          PhpLangUtil.equalsClassNames("\\Closure", ((ClassReference)classReference).getFQN())) {

        return methodReference.getParameter(searchForScope ? 2 : 1);
      }
      else if (originalClassReference != null &&
               PhpPsiUtil.areElementsEquivalent(
                 PhpPsiUtil.unparenthesize(originalClassReference), PhpPsiUtil.unparenthesize(classReference))) {

        return methodReference.getParameter(searchForScope ? 1 : 0);
      }
    }

    return null;
  }

  /**
   * Type of the chosen argument. A class name inferred by PhpTypeConditionDFAnalyzer comes first,
   * then the argument's own type; otherwise the type is empty.
   */
  @NotNull
  private static PhpType getReboundScopeType(@Nullable MethodReference methodReference,
                                             @Nullable PsiElement originalClassReference,
                                             boolean searchForScope) {
    final PsiElement parameter = methodReference != null ? getReboundArgument(methodReference, originalClassReference, searchForScope) : null;
    if (parameter == null) {
      return PhpType.EMPTY;
    }

    String inferredStaticClassName = PhpTypeConditionDFAnalyzer.inferClassName(parameter);
    if (inferredStaticClassName != null) {
      return new PhpType().add(inferredStaticClassName);
    }

    if (parameter instanceof PhpTypedElement) {
      return ((PhpTypedElement)parameter).getType();
    }

    return PhpType.EMPTY;
  }

  /**
   * Of the accesses visible from each current class, the one with the smallest getLevel(); with no
   * current class, PUBLIC.
   */
  public static @NotNull PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(@NotNull PhpReference reference, @Nullable PhpClass declaringClass, @NotNull Collection<? extends PhpClass> currentClasses) {
    return currentClasses.stream()
      .map(c -> getStrictestAccessibleInContextReferenceAccess(declaringClass, c, reference.getName()))
      .min(Comparator.comparingInt(PhpModifier.Access::getLevel))
      .orElse(PhpModifier.Access.PUBLIC);
  }

  /**
   * The access visible from current to a member of declaringClass. No current class gives PUBLIC;
   * the same class, or no declaring class, gives PRIVATE. When either side is a trait, the trait
   * rules below apply. Two ordinary classes give PROTECTED when they share a super class that has
   * the member, otherwise PUBLIC.
   */
  private static @NotNull PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(@Nullable PhpClass declaringClass, @Nullable PhpClass current, @Nullable String methodName) {
    if (current == null) {
      return PhpModifier.Access.PUBLIC;
    }
    else if ((null != declaringClass && !PhpClassHierarchyUtils.classesEqual(current, declaringClass))) {
      if (current.isTrait() || declaringClass.isTrait()) {
        // Example: class C uses trait T, and code in C reaches a member declared in T. C isn't a
        // trait but does use T, and T is a trait, so neither clause holds and PRIVATE is returned.
        // Two traits also give PRIVATE; a class that doesn't use the trait gives PROTECTED.
        if ((!current.isTrait() && !PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null)) || (!declaringClass.isTrait() && !PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null))) {
          return PhpModifier.Access.PROTECTED;
        }
        else {
          return PhpModifier.Access.PRIVATE;
        }
      }
      else {
        return protectedAccessAccessibleInContext(declaringClass, current, methodName) ? PhpModifier.Access.PROTECTED : PhpModifier.Access.PUBLIC;
      }
    }
    else {
      return PhpModifier.Access.PRIVATE;
    }
  }

  /**
   * Protected members are visible when the two classes share a super class (hasCommonSuper).
   * Failing that, a trait reaching into an ordinary class is judged by each class that uses the
   * trait; any other pair is refused.
   */
  private static boolean protectedAccessAccessibleInContext(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable String methodName) {
    boolean hasCommonSuper = hasCommonSuper(declaringClass, current, methodName);
    if (hasCommonSuper) {
      return true;
    } else if (!current.isTrait() || declaringClass.isTrait()){
      return false;
    }

    Collection<PhpClass> usages = PhpIndex.getInstance(declaringClass.getProject()).getTraitUsages(current);
    return ContainerUtil.exists(usages, usage -> protectedAccessAccessibleInContext(declaringClass, usage, null));
  }

  /**
   * Works in two passes. First, current's super classes are collected, and the result is true if
   * declaringClass is among them. Then declaringClass's supers are walked, skipping those without
   * methodName when a name is given; one that is in the collected set, or is current itself, gives
   * true. Example: A declares protected foo(), and B and C extend A. From C calling B's foo, A has
   * foo and is one of C's supers, so the result is true.
   */
  private static boolean hasCommonSuper(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable String methodName) {
    final boolean[] commonSuper = {false};
    final Set<PhpClass> superClasses = new HashSet<>();
    PhpClassHierarchyUtils.processSuperClasses(current, true, true, aClass -> {
      superClasses.add(aClass);
      if (commonSuper[0]) {
        return true;
      }

      commonSuper[0] = declaringClass == aClass;
      return !commonSuper[0];
    });

    if (commonSuper[0]) {
      return true;
    }

    PhpClassHierarchyUtils.processSuperClasses(declaringClass, true, true, aClass -> {
      if (commonSuper[0] || methodName != null && null == PhpClassHierarchyUtils.findMethodByName(aClass, methodName)) {
        return true;
      }

      commonSuper[0] = superClasses.contains(aClass) || current == aClass;
      return !commonSuper[0];
    });

    return commonSuper[0];
  }

  @Nullable
  public static PhpClass resolveThis(@NotNull PsiElement position) {
    PhpNamedElement aThis = (PhpNamedElement)ContainerUtil.getFirstItem(VariableImpl.collectDeclarations(position, false, "this"));
    if (aThis instanceof PhpDocVariable) {
      PhpDocType typeRef = (PhpDocType)PhpPsiUtil.getChildByCondition(aThis.getParent(), PhpDocType.INSTANCEOF);
      if (typeRef != null) {
        return (PhpClass)typeRef.resolve();
      }
    }
    return null;
  }

  /**
   * False for $this and for superglobals such as $_GET; true for any other name.
   */
  public static boolean canBeUsedAsLexicalVariable(@NotNull Variable variable) {
    String variableName = variable.getName();
    return !"this".equals(variableName) && !PhpLangUtil.isSuperGlobal(variableName);
  }

  /**
   * Trait imports inside a class body; the class search stops at a function. The target must be a
   * trait, an interface may not use traits, and an enum may not take a trait that has properties
   * or methods an enum may not have.
   */
  @Override
  public void visitPhpUse(final PhpUse expression) {
    super.visitPhpUse(expression);

    PhpClass containingClass =
      PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF, com.jetbrains.php.lang.psi.elements.Function.INSTANCEOF);
    PhpReference reference = expression.getTargetReference();
    if (reference != null && containingClass != null && expression.isTraitImport()) {
      PsiElement resolvedElement = reference.resolve();
      if (resolvedElement instanceof PhpClass) {
        boolean isTrait = ((PhpClass)resolvedElement).isTrait();
        if (!isTrait) {
          createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("trait.expected.class.found"));
        }

        if (containingClass.isInterface()) {
          createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("cannot.use.traits.inside.of.interfaces"));
        }
        else if (containingClass.isEnum()) {

          // Properties are checked first, so a trait with both kinds of problem gets only the
          // property error.
          if (hasNonConstantProperty((PhpClass)resolvedElement)) {
            createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("enums.may.not.include.properties"));
          }
          else {
            // The names are put into a HashSet before being joined into the message, as in
            // "__construct, __get".
            Collection<String> forbiddenMethodNames = findForbiddenMethodNames((PhpClass)resolvedElement);
            if (!forbiddenMethodNames.isEmpty()) {
              createErrorAnnotation(holder,
                                    expression.getNode(),
                                    PhpBundle.message("enum.may.not.include.0", StringUtil.join(new HashSet<>(forbiddenMethodNames),
                                                                                                ", ")));
            }
          }
        }
      }
    }
  }

  /**
   * Walks the trait's fields through the hierarchy helper and stops at the first instance property
   * that isn't a constant.
   */
  private static boolean hasNonConstantProperty(PhpClass aClass) {
    final Ref<Boolean> res = new Ref<>(false);
    PhpClassHierarchyUtils.processFields(aClass, aClass, (member, subClass, baseClass) -> {
      // here we can check properties for static and constants only
      if (member instanceof Field && !member.isStatic() && !member.isConstant()) {
        res.set(true);
        return false;
      }
      return true;
    }, false, false);

    return res.get();
  }


  /**
   * Class-level checks, in order: enum rules, a backed type on a non-enum, readonly and final
   * inheritance, the extends and implements lists, duplicate members, the field hierarchy walk,
   * trait method conflicts and enum case names. No check ends the method early.
   */
  @Override
  public void visitPhpClass(final PhpClass clazz) {
    super.visitPhpClass(clazz);

    final ASTNode nameNode = clazz.getNameNode();
    final boolean anInterface = clazz.isInterface();

    if (clazz.isEnum()) {
      // Enum rules: case values must fit the backing type, own methods may not redeclare UnitEnum
      // or BackedEnum methods, Serializable is refused anywhere in the hierarchy, and a backed
      // enum's case values must be distinct.
      checkBackedEnumConsistency(clazz);

      for (Method method : clazz.getOwnMethods()) {
        if (!(method instanceof PhpDocMethod)) {
          if (isOverriddenFromEnumImplicitInterface(method)) {
            createErrorAnnotation(holder, method.getNameNode(), PhpBundle.message("cannot.redeclare.methods.from.enum.implicit.interfaces"));
          }
        }
      }

      final boolean serializable = PhpType.findSuper(
        "\\Serializable", clazz.getFQN(), PhpIndex.getInstance(clazz.getProject())
      );
      if (serializable) {
        createErrorAnnotation(holder, clazz.getImplementsList(), PhpBundle.message("enums.may.not.implement.the.serializable.interface"));
      }

      if (!clazz.getBackedEnumType().isEmpty()) {
        checkBackedEnumUniqueValues(clazz.getEnumCases());
      }
    }

    // A class declaration that carries a backed type, such as ": string" after its name, is an
    // error when PhpClassCanBeConvertedToEnumIntention.canBeReplacedWithEnum holds and the class
    // owns no fields. The error sits on the type and offers that intention.
    if (!clazz.getBackedEnumType().isEmpty() &&
        PhpClassCanBeConvertedToEnumIntention.canBeReplacedWithEnum(clazz) &&
        clazz.getOwnFields().length == 0) {
      final PhpClassImpl phpClass = ObjectUtils.tryCast(clazz, PhpClassImpl.class);

      if (phpClass != null) {
        final PsiElement typeDeclaration = phpClass.getTypeDeclaration();
        final PsiElement identifier = clazz.getNameIdentifier();

        if (typeDeclaration != null && identifier != null) {
          final PhpClassCanBeConvertedToEnumIntention intention = new PhpClassCanBeConvertedToEnumIntention();

          createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("classes.can.not.have.backed.type"), intention);
        }
      }
    }

    // Once property hooks are supported, a readonly class may not own hooked properties; the
    // class's readonly keyword is reported with PhpDeleteElementQuickFix on it.
    if (clazz.isReadonly() && PhpLanguageFeature.PROPERTY_HOOKS.isSupported(clazz.getProject())) {
      boolean containsHookedProperties = ContainerUtil.exists(clazz.getOwnFields(), it -> it.hasPropertyHooksContainer());

      PsiElement readonlyKw = FieldImpl.getReadonlyKeyword(clazz);
      if (containsHookedProperties && readonlyKw != null) {
        createErrorAnnotation(holder,
                              readonlyKw,
                              PhpBundle.message("php.annotator.hooked.properties.cannot.be.readonly"),
                              new PhpDeleteElementQuickFix(readonlyKw));
      }
    }

    // The first super class supplies the name used in messages. checkSuperClassModifiers attaches
    // the fix only when there is exactly one super class.
    final Collection<PhpClass> superClasses = clazz.getSuperClasses();
    PhpClass superClass = ContainerUtil.getFirstItem(superClasses);
    if (superClass != null) {
      // Extending a final class is an error; PhpMakeClassNonFinalQuickFix is offered unless that
      // class is an enum.
      checkSuperClassModifiers(clazz, superClasses, PhpClass::isFinal,
                               PhpBundle.message("inspection.message.class.may.inherit.from.final.class"),
                               superClass.isEnum() ? null : new PhpMakeClassNonFinalQuickFix(superClass));

      String name = superClass.getName();
      // A readonly class may extend only readonly classes, and a non-readonly class may not extend
      // a readonly one.
      if (clazz.isReadonly()) {
        checkSuperClassModifiers(clazz, superClasses, Conditions.not(s -> s.isReadonly()),
                                 PhpBundle.message("inspection.message.readonly.class.cannot.extend.non.readonly.class", name),
                                 new PhpDeleteElementQuickFix(FieldImpl.getReadonlyKeyword(clazz)));
      }
      else {
        // Making this class readonly is offered only when anonymous readonly classes are allowed
        // (for an anonymous class), the class owns no fields, and all its direct subclasses are
        // already readonly.
        final boolean canMakeClassReadonly =
          (!clazz.isAnonymous() || PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES.isSupported(clazz.getProject())) &&
          clazz.getOwnFields(false).length == 0 &&
          ContainerUtil.all(PhpClassHierarchyUtils.getDirectSubclasses(clazz), s -> s.isReadonly());
        checkSuperClassModifiers(clazz, superClasses, PhpClass::isReadonly,
                                 PhpBundle.message("inspection.message.non.readonly.class.cannot.extend.readonly.class", name),
                                 canMakeClassReadonly ? new PhpClassCanBeReadonlyInspection.PhpMakeClassReadonlyQuickFix(clazz) : null);
      }
    }

    final ExtendsList extendsList = clazz.getExtendsList();
    List<ClassReference> referenceElements = extendsList.getReferenceElements();
    Set<String> extendedClasses = new HashSet<>();

    for (final ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();
      if (PhpLangUtil.isPhpReservedClassName(it.getName()) && it.getImmediateNamespaceName().isEmpty()) {
        createErrorAnnotation(holder, it, PhpBundle.message("annotator.reserved.class.name", it.getName()));
      }
      else if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("0.should.not.extend.itself", anInterface ? "Interface" : "Class"));
      }
      final PsiElement element = it.resolve();
      if (element instanceof PhpClass && ((PhpClass)element).isTrait() && !clazz.isTrait()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("class.cannot.extend.from.trait"));
      }
      if (anInterface) {
        if (extendedClasses.contains(itFQN)) {
          createErrorAnnotation(holder, it, PhpBundle.message("interface.cannot.extend.previously.extended.interface"));
        }
        addAllSuperInterfaces(it, extendedClasses);
      }
    }

    // An extends list must name classes, or interfaces when this is an interface; a wrong entry
    // gets PhpExchangeExtendsImplementsQuickFix.
    checkClassRefsOfAppropriateType(clazz, anInterface, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, PhpBundle.message("a.trait.cannot.extend.a.class"));
    }

    // An extends keyword followed by no names is an empty list. An enum may not extend anything;
    // its extends list gets PhpDeleteElementQuickFix.
    if (extendsList.getFirstChild() != null) {
      if (clazz.isEnum()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("enum.may.not.include.extend"),
                              new PhpDeleteElementQuickFix(extendsList));
      }
      if (referenceElements.isEmpty()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("empty.extends.list"));
      }
    }

    final ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();
    Set<String> implementedInterfaces = new HashSet<>();
    // For each implements entry: the class implementing itself, UnitEnum or BackedEnum named
    // directly (enums get their own message), and an interface already implemented directly or
    // through an earlier entry.
    for (final ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, implementsList, PhpBundle.message("class.should.not.implement.itself"));
      }
      if (PhpClassImpl.isImplicitEnumFQN(itFQN)) {
        createErrorAnnotation(holder,
                              it,
                              clazz.isEnum() ?
                              PhpBundle.message("cannot.implement.interface.0.directly", PhpLangUtil.toShortName(itFQN)) :
                              PhpBundle.message("cannot.implement.interface.0", PhpLangUtil.toShortName(itFQN)));
      }

      if (implementedInterfaces.contains(itFQN)) {
        createErrorAnnotation(holder, it, PhpBundle.message("class.cannot.implement.previously.implemented.interface"));
      }

      addAllSuperInterfaces(it, implementedInterfaces);
    }

    // Catches indirect UnitEnum and BackedEnum implementations anywhere in the hierarchy.
    checkEnumInterracesIndirectImplementation(clazz, nameNode);

    // Implements entries must resolve to interfaces.
    checkClassRefsOfAppropriateType(clazz, true, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("a.trait.cannot.implement.an.interface"));
    }

    if (implementsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("empty.implements.list"));
    }

    // Duplicate real methods and fields; doc members are checked from visitPhpElement.
    markDuplicateMethods(clazz, false);
    markDuplicateFields(clazz, false);

    // The first constant met under each name, with its modifier. The processor fills it, and
    // checkDuplicatedCasesNames reads it afterwards.
    Map<String, Pair<Field, PhpModifier>> classConstants = new HashMap<>();
    // Walks the fields of the class and its hierarchy. The first field met under a name is stored
    // and treated as the child, and each later field of that name is compared with it as a super
    // field. Constants are checked for final overrides, interface redeclaration and access.
    // Properties are checked for access, asymmetric visibility, trait conflicts and static against
    // non-static redeclaration.
    final PhpClassHierarchyUtils.HierarchyFieldProcessor processor = new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      // Fields first met as static, and as non-static, by name, for the static-ness check.
      final Map<String, Field> myStaticSet = new HashMap<>();
      final Map<String, Field> myNonStaticSet = new HashMap<>();
      // The first property met under each name, with its get access and its set access (null when
      // no set visibility is written).
      final Map<String, Pair<Field, Pair<PhpModifier.Access, PhpModifier.Access>>> myFieldMap = new HashMap<>();
      // Child fields already reported, so the same child isn't reported twice for access or for
      // trait conflicts.
      final Set<Field> myVisitedFields = new HashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        if (field instanceof PhpDocProperty) return false;

        // Fake renamable elements are passed over without stopping the walk.
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) return true;

        final String fieldName = field.getName();
        PhpModifier modifier = field.getModifier();
        PhpModifier.Access superAccess = modifier.getAccess();
        PhpModifier.Access superSetAccess = modifier.getSetAccess();

        if (field.isConstant()) {
          // Constants hidden by @since or @removed tags for this PHP version take no part.
          if (PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableByRemovedTag(field) ||
              PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableBySinceTag(field)) {
            return true;
          }

          // Errors go on the class name, unless the stored constant is in this very class, in
          // which case the constant's own name is marked.
          ASTNode nameNode = clazz.getNameNode();
          if (classConstants.containsKey(fieldName)) {
            final Field f = classConstants.get(fieldName).first;
            PhpClass containingClass = f.getContainingClass();
            final boolean isRedeclaration = containingClass == clazz;
            // True when the current super class is an interface this class implements directly.
            final boolean isDirectRedeclaration = ArrayUtil.contains(subClass, clazz.getImplementedInterfaces());
            if (isRedeclaration) {
              nameNode = f.getNameNode();
            }
            // A constant seen again under the same FQN isn't an override, so it skips these two
            // errors.
            if (!haveSameFQNs(subClass, containingClass)) {
              final PhpClass fieldContainingClass = field.getContainingClass();
              // Overriding a final constant is an error unless the final one comes from a trait.
              // Before final class constants were supported, interface constants could not be
              // overridden at all; that is reported for a directly implemented interface or one
              // reached through a chain of interfaces.
              if (modifier.isFinal() && (fieldContainingClass == null || !fieldContainingClass.isTrait())) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.override.final.constant", fieldName, subClass.getName()));
              }
              else if (!PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(clazz.getProject()) &&
                       (anInterface || subClass.isInterface()) &&
                       (isDirectRedeclaration || isInheritanceChainOfInterfaces(subClass, clazz))) {
                createErrorAnnotation(holder, nameNode,
                                      PhpBundle.message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1",
                                                        fieldName, subClass.getName()));
              }
            }
            // Example: class P { public const X = 1; } and class C extends P { private const X =
            // 2; }. C::X is stored first as private, then P::X arrives as public. Public is
            // weaker, so C gets the access error once.
            PhpModifier.Access childAccess = classConstants.get(fieldName).second.getAccess();
            if (superAccess.isWeakerThan(childAccess) && myVisitedFields.add(f)) {
              createErrorAnnotation(holder, nameNode, PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker2",
                                                                        clazz.getName(), fieldName, superAccess, subClass.getName()));
            }
            // Constants involving a trait must also agree in access, finality and value
            // (checkFieldsCompatibility).
            if (subClass.isTrait() || baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            // The first constant under a name is only recorded.
            classConstants.put(fieldName, Pair.create(field, modifier));
          }
        }
        else {
          // For properties, nameNode stays null unless the stored property belongs to this class.
          // Every error below is dropped while it is null, so only this class's own properties get
          // marked.
          ASTNode nameNode = null;
          if (myFieldMap.containsKey(fieldName)) {
            final Field f = myFieldMap.get(fieldName).first;
            if (f != null && f.getContainingClass() == clazz) {
              nameNode = f.getNameNode();
            }
            PhpModifier.Access childAccess = myFieldMap.get(fieldName).second.first;
            PhpModifier.Access childSetAccess = myFieldMap.get(fieldName).second.second;

            // A super property whose access is weaker than the stored child's is an error, with
            // PhpAdjustMemberAccessFix set to that access; returning false then stops the whole
            // walk.
            if (superAccess.isWeakerThan(childAccess) && nameNode != null && nameNode.getPsi() != null) {
              createErrorAnnotation(holder, nameNode.getPsi(),
                                    PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker",
                                                      clazz.getName(), fieldName, superAccess, subClass.getName()),
                                    new PhpAdjustMemberAccessFix(f, superAccess));
              return false;
            }
            else if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(subClass.getProject()) && nameNode != null && nameNode.getPsi() != null) {
              if (childSetAccess != null && superSetAccess == null && !isAccessCompatible(field, f, superAccess, childSetAccess)) {
                PsiElement getModifier = FieldImpl.getVisibilityPsi(f);
                PsiElement setModifier = PhpModifierListImpl.getSetOperationModifierPsiElement(f);
                // When the child has no explicit get visibility, the error carries no fix;
                // otherwise PhpDeleteElementQuickFix targets its set modifier.
                if (getModifier == null) {
                  createErrorAnnotation(holder, nameNode.getPsi(),
                                        PhpBundle.message("php.annotator.set.access.level.must.be.omitted",
                                                          baseClass.getName(), fieldName, subClass.getName()));
                }
                else if (setModifier != null) {
                  createErrorAnnotation(holder, nameNode.getPsi(),
                                        PhpBundle.message("php.annotator.set.access.level.must.be.omitted",
                                                          baseClass.getName(), fieldName, subClass.getName()),
                                        new PhpDeleteElementQuickFix(setModifier));
                }

              } else if (superSetAccess != null && superSetAccess.isPrivate()) {
                createErrorAnnotation(holder, nameNode,
                                      PhpBundle.message("inspection.message.cannot.override.final.property.1",
                                                        subClass.getName(), fieldName));
              } else if (superSetAccess != null && childSetAccess != null && superSetAccess.isWeakerThan(childSetAccess)) {
                createErrorAnnotation(holder,
                                      nameNode.getPsi(),
                                      PhpBundle.message("set.access.level.to.0.1.must.be.2.as.in.class.3.or.weaker",
                                                        clazz.getName(), fieldName, superSetAccess, subClass.getName()),
                                      new PhpAdjustMemberAccessFix(f, superSetAccess, true));
              }
            }
            // A trait property and a class property of the same name must be compatible.
            if (subClass.isTrait() && !baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            // The first property under a name: record its access pair.
            myFieldMap.put(fieldName, Pair.create(field, Pair.create(superAccess, superSetAccess)));
          }
          // Static against non-static: a non-private property whose static-ness differs from the
          // first one seen under that name is an error, and the walk stops. Private properties and
          // repeats within the same FQN are exempt.
          if (myStaticSet.containsKey(fieldName)) {
            PhpClass containingClass = myStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass) &&
                !modifier.isStatic() &&
                !modifier.isPrivate()) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle.message("cannot.redeclare.non.static.0.1.as.static.2.3",
                                                      subClass.getName(), fieldName, clazz.getName(), fieldName));
              return false;
            }
          }
          else if (myNonStaticSet.containsKey(fieldName)) {
            PhpClass containingClass = myNonStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass) &&
                modifier.isStatic() &&
                !modifier.isPrivate()) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle.message("cannot.redeclare.static.0.1.as.non.static.2.3",
                                                      subClass.getName(), fieldName, clazz.getName(), fieldName));
              return false;
            }
          }
          else {
            // A name met for the first time is filed by its own static-ness.
            if (modifier.isStatic()) {
              myStaticSet.put(fieldName, field);
            }
            else {
              myNonStaticSet.put(fieldName, field);
            }
          }
        }
        return true;
      }

      // The child's set visibility is acceptable when the super's access isn't weaker than it.
      // Otherwise, only an abstract or virtual super property that has a hooks container but no
      // set hook allows it.
      private static boolean isAccessCompatible(Field superField, Field field,
                                                PhpModifier.Access superAccess, PhpModifier.Access childSetAccess) {
        if (!superAccess.isWeakerThan(childSetAccess)) return true;
        if (!(superField.isAbstract() || superField.isVirtualProperty())) return false;
        return superField.hasPropertyHooksContainer() && ContainerUtil.find(superField.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK) == null;
      }

      // Reports at most once per child when the two properties differ, and only when baseClass
      // names subClass among its used traits.
      private void checkFieldsCompatibility(Field field, PhpClass subClass, PhpClass baseClass,
                                            String fieldName, ASTNode nameNode, Field f) {
        if (fieldsAreCompatible(field, f)) return;
        if (!ArrayUtil.contains(subClass.getFQN(), baseClass.getTraitNames())) return;

        if (myVisitedFields.add(f)) {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("0.and.1.define.the.same.property.2",
                                                                    baseClass.getName(), subClass.getName(), fieldName));
        }
      }

      // Breadth-first search through the interfaces clazz implements and their parents; visited
      // stops cycles from looping. True once subClass is reached.
      private static boolean isInheritanceChainOfInterfaces(PhpClass subClass, PhpClass clazz) {
        Queue<PhpClass> implementedInterfaces = new LinkedList<>();
        Set<PhpClass> visited = new HashSet<>();
        ContainerUtil.addAll(implementedInterfaces, clazz.getImplementedInterfaces());
        while (!implementedInterfaces.isEmpty()) {
          final PhpClass implementedInterface = implementedInterfaces.poll();
          if (!visited.add(implementedInterface)) continue;
          if (implementedInterface == subClass) return true;
          ContainerUtil.addAll(implementedInterfaces, implementedInterface.getImplementedInterfaces());
        }
        return false;
      }

      // Same FQN, compared under PHP class-name rules; a null containing class gives false.
      private static boolean haveSameFQNs(PhpClass subClass, PhpClass containingClass) {
        return containingClass != null && PhpLangUtil.equalsClassNames(subClass.getFQN(), containingClass.getFQN());
      }
    };
    PhpClassHierarchyUtils.processFields(clazz, clazz, processor, false, false);

    // Method clashes between used traits are looked for only when the class uses traits.
    if (clazz.hasTraitUses()) {
      checkTraitMethodsConflictsWithAppliedMethods(clazz, holder);
    }

    // Enum case names are checked against the constants collected above, each keyed to its
    // containing class.
    checkDuplicatedCasesNames(clazz, fieldNamesToContainingClasses(classConstants));
  }

  /**
   * Reports on the class name, or on the class keyword for an anonymous class, when every super
   * class meets condition. With no super classes, or an empty name, nothing is reported. The fix
   * is attached only when there is a single super class.
   */
  private void checkSuperClassModifiers(@NotNull PhpClass clazz, @NotNull Collection<? extends PhpClass> superClasses,
                                        @NotNull Condition<? super PhpClass> condition, @NotNull @Nls String message,
                                        @Nullable CommonIntentionAction fix) {
    if (superClasses.isEmpty() || !ContainerUtil.all(superClasses, condition)) {
      return;
    }

    final ASTNode nameNode = clazz.isAnonymous() ? clazz.getNode().findChildByType(PhpTokenTypes.kwCLASS) : clazz.getNameNode();
    if (nameNode == null || nameNode.getTextLength() == 0) {
      return;
    }

    AnnotationBuilder annotation = holder.newAnnotation(HighlightSeverity.ERROR, message).range(nameNode);

    if (superClasses.size() == 1 && fix != null) {
      annotation.withFix(fix.asIntention()).create();
    }
    else {
      annotation.create();
    }
  }




    /**
     * Compares every ordered pair of cases, so each case in a duplicate pair gets its own error on
     * its value, with PhpNavigateToElementQuickFix pointing to the other. Values count as equal
     * when either case's default-value descriptor matches the other's expression, or when the two
     * expressions are equivalent. Example: case A = 1; case B = 1; reports the 1 of A and the 1 of
     * B.
     */
    private void checkBackedEnumUniqueValues(Collection<? extends PhpEnumCase> enumCases) {
        for (PhpEnumCase fCase : enumCases) {
            for (PhpEnumCase sCase : enumCases) {
                if (fCase == sCase) continue;
                PhpExpression fExpression = fCase.getExpression();
                PhpExpression sExpression = sCase.getExpression();
                PhpEnumCase.PhpDefaultValueDescriptor fDescriptor = fCase.getDefaultValueDescriptor();
                PhpEnumCase.PhpDefaultValueDescriptor sDescriptor = sCase.getDefaultValueDescriptor();
                if (fExpression != null && sExpression != null && fDescriptor != null && sDescriptor != null &&
                        (fDescriptor.match(sExpression) == PhpEnumCase.MatchResult.MATCHES ||
                                sDescriptor.match(fExpression) == PhpEnumCase.MatchResult.MATCHES ||
                                PhpPsiUtil.areElementsEquivalent(fExpression, sExpression))) {
                    createErrorAnnotation(holder, fExpression, message(
                            "duplicate.value.in.enum.for.cases.0.and.1",
                            fCase.getName(), sCase.getName()),
                            new PhpNavigateToElementQuickFix(sExpression, message("quickfix.navigate.to.duplicate.case.value")));
                }
            }
        }
    }


    /**
     * Maps each constant name to the class of its first-seen declaration; entries without a class
     * are dropped.
     */
    private static Map<String, PhpClass> fieldNamesToContainingClasses(Map<String, Pair<Field, PhpModifier>> constants) {
        return EntryStream.of(constants)
                .mapValues(p -> p.first.getContainingClass())
                .filterValues(Objects::nonNull)
                .toMap();
    }

    /**
     * Names of the trait's methods that an enum may not have, without repeats.
     */
    @NotNull
    private static Collection<String> findForbiddenMethodNames(PhpClass e) {
        return e.getMethods()
                        .stream().map(PhpNamedElement::getName)
                        .filter(PhpAnnotatorVisitor::isForbiddenEnumMethodName)
                        .collect(Collectors.toSet());
    }


    /**
     * A pure enum may not implement BackedEnum. A class that is neither an enum nor an interface
     * may implement neither BackedEnum nor UnitEnum; BackedEnum is reported when both apply. Each
     * test uses PhpType.findSuper, so the interface may be inherited.
     */
    private void checkEnumInterracesIndirectImplementation(PhpClass clazz, ASTNode nameNode) {
        PhpIndex index = PhpIndex.getInstance(clazz.getProject());
        if (clazz.isEnum()) {
            PhpType backedEnumType = clazz.getBackedEnumType();
            if (backedEnumType.isEmpty() && PhpType.findSuper("\\BackedEnum", clazz.getFQN(), index)) {
                createErrorAnnotation(holder, nameNode, message("non.backed.enum.cannot.implement.interface.backedenum"));
            }
        }
        else {
            if (!clazz.isInterface()) {
                if (PhpType.findSuper("\\BackedEnum", clazz.getFQN(), index)) {
                    createErrorAnnotation(holder, nameNode, message("non.enum.class.cannot.implement.interface", "BackedEnum"));
                }
                else if (PhpType.findSuper("\\UnitEnum", clazz.getFQN(), index)) {
                    createErrorAnnotation(holder, nameNode, message("non.enum.class.cannot.implement.interface", "UnitEnum"));
                }
            }
        }
    }


    /**
     * Walks the super methods of an enum's method and stops with true at the first one whose class
     * is UnitEnum or BackedEnum.
     */
    private static boolean isOverriddenFromEnumImplicitInterface(Method method) {
        Ref<Boolean> overriddenFromEnumInterface = new Ref<>(false);
        PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
            // the implicit enum interfaces are UnitEnum and BackedEnum
            String baseFqn = baseClass.getFQN();
            if (PhpLangUtil.equalsClassNames(baseFqn, "\\UnitEnum") || PhpLangUtil.equalsClassNames(baseFqn, "\\BackedEnum")) {
                overriddenFromEnumInterface.set(true);
                return false;
            }
            return true;
        });
        return overriddenFromEnumInterface.get();
    }


    /**
     * Checks each case in turn. In a backed enum, a case without a value is an error with
     * PhpDeleteEnumBackedTypeQuickFix. A value whose global type differs from the backing type is
     * an error, offering PhpUpdateTypeDeclarationQuickFix to the value's type when that type is
     * exactly int or string. In a pure enum, a value is an error, fixed with
     * PhpDeleteCaseInitExpressionQuickFix or, for an int or string value, with
     * PhpAddEnumBackedTypeQuickFix. Example: enum E: int { case A = 'x'; } reports 'x', a string
     * against int.
     */
    private void checkBackedEnumConsistency(PhpClass clazz) {
        PhpType type = clazz.getBackedEnumType();
        for (PhpEnumCase aCase : clazz.getEnumCases()) {
            PhpExpression expression = aCase.getExpression();
            PhpType expressionType = new PhpType().add(expression).global(clazz.getProject());

            if (!type.isEmpty()) {
                if (expression == null) {
                    PsiElement errorLocation = aCase;
                    createErrorAnnotation(holder, errorLocation, message("all.cases.of.backed.enum.must.have.a.value"),
                            new PhpDeleteEnumBackedTypeQuickFix(clazz));
                } else if (!expressionType.equals(type)) {
                    PhpBackedEnumTypeImpl backedDeclaration = clazz instanceof PhpClassImpl phpClass ? phpClass.getTypeDeclaration() : null;
                    ModCommandAction[] fixes = backedDeclaration != null  && isExpressionTypeIsSuitableForBackedEnum(expressionType)
                            ? new ModCommandAction[]{new PhpUpdateTypeDeclarationQuickFix(backedDeclaration, expressionType)}
                            : ModCommandAction.EMPTY_ARRAY;
                    createErrorAnnotation(holder, expression, message("enum.case.type.0.does.not.match.enum.backing.type.1", expressionType, type), fixes);
                }
            } else {
                if (expression != null) {
                    PhpDeleteCaseInitExpressionQuickFix deleteCaseInitQuickFix = new PhpDeleteCaseInitExpressionQuickFix(aCase);
                    ModCommandAction[] fixes = isExpressionTypeIsSuitableForBackedEnum(expressionType) ?
                            new ModCommandAction[]{deleteCaseInitQuickFix, new PhpAddEnumBackedTypeQuickFix(clazz, expressionType)}
                            : new ModCommandAction[]{deleteCaseInitQuickFix};

                    createErrorAnnotation(holder, expression, message("case.of.non.backed.enum.must.not.have.a.value"), fixes);
                }
            }
        }
    }


    /**
     * Only exactly int or exactly string qualifies; a union such as int|string doesn't.
     */
    private static boolean isExpressionTypeIsSuitableForBackedEnum(PhpType expressionType) {
        return expressionType.equals(PhpType.STRING) || expressionType.equals(PhpType.INT);
    }

    /**
     * Two properties of the same name are compatible when their access and finality agree and the
     * other's default value satisfies one of the default-value matchers indexed for the first. A
     * missing property, no matchers, or no default all count as compatible.
     */
    private static boolean fieldsAreCompatible(@Nullable Field field, @Nullable Field another) {
        if (field == null || another == null) return true;
        if (!field.getModifier().getAccess().equals(another.getModifier().getAccess())) return false;
        if (field.getModifier().isFinal() != another.getModifier().isFinal()) return false;
        Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>
                matchers = PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher(field);
        PsiElement defaultValue = another.getDefaultValue();
        return matchers.isEmpty() || defaultValue == null ||
                ContainerUtil.exists(matchers, matcher -> matcher.matches(defaultValue));
    }

    /**
     * Marks repeated names in three separate groups: constants, doc-comment properties and real
     * fields. The docProperties flag picks which kind is reported: visitPhpClass passes false for
     * real members, and visitPhpElement passes true for a class's doc comment. In the real pass,
     * an interface property without hooks is also reported: from PHP 8.4 with
     * PhpAddPropertyHooksQuickFix, earlier as a member variable with getFix's fix.
     */
    private void markDuplicateFields(PhpClass clazz, boolean docProperties) {
        final Set<String> constantNames = new HashSet<>();

        PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
            final Set<String> propNames = new HashSet<>();
            final Set<String> fieldNames = new HashSet<>();

            @Override
            public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
                if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) return true;

                // Constants go to constantNames first, other fields inside a doc comment to
                // propNames, and the rest to fieldNames.
                final Set<String> names =
                        field.isConstant() ? constantNames :
                                PhpPsiUtil.getParentOfClass(field, true, PhpDocComment.class) != null ? propNames : fieldNames;

                final String name = field.getName();

                // Unnamed fields are skipped; the second and later fields of a name are reported,
                // the first never is.
                if (!StringUtil.isEmpty(name) && !names.add(name)) {
                    // Only fields of the kind this pass is for are reported.
                    if (docProperties == field instanceof PhpDocProperty) {
                        createErrorAnnotation(
                                holder,
                                field.getNameIdentifier(),
                                message("0.with.same.name.already.defined.in.this.class", field.isConstant() ?
                                        message("constant") :
                                        message("field1"))
                        );
                    }

                }

                if (!docProperties && subClass.isInterface() && !(field instanceof PhpDocProperty) && !field.isConstant() && !field.hasPropertyHooksContainer()) {
                    if (PhpLanguageLevel.current(field.getProject()).isAtLeast(PhpLanguageLevel.PHP840)) {
                        createErrorAnnotation(holder, field, message("php.annotator.interfaces.may.only.include.hooked.properties"), new PhpAddPropertyHooksQuickFix(field));
                    } else {
                        createErrorAnnotation(
                                holder,
                                field,
                                message("interfaces.may.not.include.member.variables"),
                                getFix(field, clazz)
                        );
                    }
                }

                return true;
            }
        }, true, false);
    }


    /**
     * An enum case whose name matches a constant collected from the hierarchy is an error. The
     * message says "already defined" when the constant is in this enum, and gives the
     * interface-inheritance error naming the other class otherwise. Two cases with the same name
     * are reported at the second one.
     */
    private void checkDuplicatedCasesNames(PhpClass clazz, Map<String, PhpClass> newMembers) {
        Collection<? extends PhpEnumCase> cases = clazz.getEnumCases();
        Set<String> casesName = new HashSet<>();
        for (PhpEnumCase aCase : cases) {
            PsiElement nameIdentifier = aCase.getNameIdentifier();
            if (nameIdentifier == null) continue;
            String name = aCase.getName();
            if (newMembers.containsKey(name)) {
                PhpClass originalOwner = newMembers.get(name);
                String message = clazz == originalOwner
                        ? message("0.with.same.name.already.defined.in.this.class", message("constant"))
                        : message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1", name, originalOwner.getName());
                createErrorAnnotation(holder, nameIdentifier, message);
            } else if (!casesName.add(name)) {
                createErrorAnnotation(holder, nameIdentifier,
                        message("0.with.same.name.already.defined.in.this.class",
                                message("enum.case")));
            }
        }
    }

    /**
     * Offers PhpReplaceWithConstantQuickFix when the field has a default and findFieldByName(name,
     * true) finds nothing on the class; otherwise offers PhpDeleteFieldQuickFix.
     */
    private static @NotNull ModCommandAction getFix(Field field, PhpClass clazz) {
        return field.getDefaultValue() != null && clazz.findFieldByName(field.getName(), true) == null ?
                new PhpReplaceWithConstantQuickFix(field) :
                new PhpDeleteFieldQuickFix(field);
    }


    /**
     * Finds methods that two used traits both supply. Each non-abstract, non-doc trait method not
     * overridden by one of the class's own methods is recorded by name with its trait. A second
     * trait supplying the same name is reported at its use declaration unless an insteadof rule
     * resolves the clash. Aliases from "as" rules are then recorded the same way. Example: class C
     * { use A, B; } with foo() in both traits and no insteadof reports at B.
     */
    private static void checkTraitMethodsConflictsWithAppliedMethods(@NotNull PhpClass phpClass, AnnotationHolder holder) {
        final PhpIndex index = PhpIndex.getInstance(phpClass.getProject());
        // exclude methods from excluded traits from further processing
        final Set<String> traitMethodsExcludedFromConflicts = getTraitsExcludedFromConflicts(phpClass, index, new HashSet<>());

        // method name -> FQN of the trait it was taken from
        final Map<String, String> usedMethodsFromTraits = CollectionFactory.createCaseInsensitiveStringMap();

        final Collection<PhpUseList> useListElements = PhpPsiUtil.getChildren(phpClass, PhpUseList.INSTANCEOF);

        // instead of one method we can have two: one from class and from one from trait. We must not consider this case as an error.
        final Collection<String> ownMethodNames = Arrays.stream(phpClass.getOwnMethods())
                .map(PhpNamedElement::getName)
                .collect(PhpStringUtil.toCaseInsensitiveSet());

        // traverse declarations and firstly trait use statement
        for (PhpUseList useList : useListElements) {
            // trait use is in use list declarations
            for (PhpUse declaration : useList.getDeclarations()) {
                String fqn = getTargetReferenceFqn(declaration);
                if (fqn == null) {
                    continue;
                }

                // Every trait indexed under the FQN, together with the methods of the traits it
                // uses (getMethods), with each method counted once.
                index.getTraitsByFQN(fqn).stream()
                        .flatMap(trait -> PhpAnnotatorVisitor.getMethods(trait, new HashSet<>(), new HashSet<>()))
                        .filter(traitMethod -> canConflict(traitMethod) && !ownMethodNames.contains(traitMethod.getName()))
                        .distinct()
                        .forEach(traitMethod -> {
                            checkTraitMethodDoestConflictWithExisting(
                                    holder,
                                    usedMethodsFromTraits,
                                    declaration,
                                    traitMethodsExcludedFromConflicts,
                                    traitMethod.getName(),
                                    PhpAnnotatorVisitor.getConflictingTraitFqn(traitMethod, fqn)
                            );
                        });
            }

            // trait rules can be "alias" rules
            for (PhpTraitUseRule rule : PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class)) {
                // An alias is recorded like a method name; insteadof rules, and aliases the class
                // defines itself, are skipped.
                String alias = rule.getAlias();
                if (alias == null || rule.isInsteadOf() || ownMethodNames.contains(alias)) {
                    continue;
                }

                Method original = rule.getOriginal();
                if (!canConflict(original)) {
                    continue;
                }

                PhpClass containingClass = original.getContainingClass();
                if (containingClass == null) {
                    continue;
                }

                PhpAnnotatorVisitor.checkTraitMethodDoestConflictWithExisting(
                        holder,
                        usedMethodsFromTraits,
                        rule,
                        Collections.emptySet(),
                        alias,
                        containingClass.getFQN()
                );
            }
        }
    }

    /**
     * Method keys named in the insteadof rules of the class and, recursively, of the traits it
     * uses; visited stops cycles. From PHP 7.3 the short names are turned into method FQNs through
     * signatures, to match the "trait FQN.method" keys that
     * checkTraitMethodDoestConflictWithExisting looks up. Lookups ignore case.
     */
    @NotNull
    private static Set<String> getTraitsExcludedFromConflicts(@NotNull PhpClass phpClass, PhpIndex index, Collection<? super PhpClass> visited) {
        if (!visited.add(phpClass)) {
            return Collections.emptySet();
        }
        Set<String> res = CollectionFactory.createCaseInsensitiveStringSet();
        Set<String> exclusions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(phpClass.traitUseRules().toList()).keySet();
        if (PhpLanguageLevel.current(phpClass.getProject()).isAtLeast(PhpLanguageLevel.PHP730)) {
            // exclusions contains short name, need convert it to fqn for identity by signature
            exclusions = exclusions.stream().map(s -> PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(s)))
                    .flatMap((String s) -> index.getBySignature(s).stream())
                    .map(PhpNamedElement::getFQN)
                    .collect(Collectors.toSet());
        }
        res.addAll(exclusions);

        for (PhpClass trait : phpClass.getTraits()) {
            res.addAll(getTraitsExcludedFromConflicts(trait, index, visited));
        }
        return res;
    }

    /**
     * From PHP 7.3 a clash is blamed on the trait that declares the method, which may be a trait
     * used by the one named in the use list; earlier, it is blamed on the named trait.
     */
    @NotNull
    private static String getConflictingTraitFqn(@NotNull Method traitMethod, @NotNull String originalTraitFqn) {
        if (PhpProjectConfigurationFacade.getInstance(traitMethod.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP730)) {
            final PhpClass containingClass = traitMethod.getContainingClass();
            if (containingClass != null) {
                return containingClass.getFQN();
            }
        }

        return originalTraitFqn;
    }

    /**
     * The methods a trait supplies: its own, then those of the traits it uses, skipping names
     * already supplied higher up, and dropping methods named in the trait's own insteadof rules.
     * visited is shared, so each used trait is walked once.
     */
    private static Stream<Method> getMethods(@NotNull PhpClass trait, Set<? super PhpClass> visited, Collection<String> alreadyImplementedNames) {
        List<Method> methods = ContainerUtil.filter(trait.getOwnMethods(), method -> !alreadyImplementedNames.contains(method.getName()));
        StreamEx<Method> result = StreamEx.of(methods);
        Collection<String> alreadyImplementedNamesWithCurrent = unionMethodsNames(alreadyImplementedNames, methods);
        Set<String> conflictResolutions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(trait.traitUseRules().toList()).keySet();
        for (PhpClass usedTrait : trait.getTraits()) {
            if (visited.add(usedTrait)) {
                result = result.append(getMethods(usedTrait, visited, alreadyImplementedNamesWithCurrent));
            }
        }
        return result.filter(m -> !conflictResolutions.contains(m.getFQN()));
    }

    /**
     * The names seen so far joined with these methods' names.
     */
    private static @NotNull @Unmodifiable Collection<String> unionMethodsNames(Collection<String> alreadyImplementedNamesWithCurrent, List<? extends Method> methods) {
        return ContainerUtil.union(
                alreadyImplementedNamesWithCurrent,
                ContainerUtil.map2Set(methods, method -> method.getName())
        );
    }

    /**
     * Abstract methods and doc-comment methods never clash, and neither does null.
     */
    private static boolean canConflict(@Nullable Method traitMethod) {
        return traitMethod != null && !(traitMethod instanceof PhpDocMethod) && !traitMethod.isAbstract();
    }

    @Nullable
    private static String getTargetReferenceFqn(@NotNull PhpUse declaration) {
        PhpReference reference = declaration.getTargetReference();
        return reference != null ? reference.getFQN() : null;
    }


    /**
     * Reports a clash when the name was recorded for a different trait and neither "trait.method"
     * key is excluded. The name is then recorded for this trait either way, so the latest trait
     * stands for it. The map ignores case in names.
     */
    private static void checkTraitMethodDoestConflictWithExisting(
            AnnotationHolder holder,
            Map<String, String> usedMethodsFromTraits,
            PsiElement elementToRegisterError,
            Collection<String> traitMethodsExcludedFromConflicts,
            String methodName,
            String traitFqn
    ) {
        if (usedMethodsFromTraits.containsKey(methodName)) {
            String conflictTraitFqn = usedMethodsFromTraits.get(methodName);
            if (!PhpLangUtil.equalsClassNames(conflictTraitFqn, traitFqn)
                    && !traitMethodsExcludedFromConflicts.contains(conflictTraitFqn + "." + methodName)
                    && !traitMethodsExcludedFromConflicts.contains(traitFqn + "." + methodName)
            ) {
                createErrorAnnotation(
                        holder,
                        elementToRegisterError,
                        message("trait.method.0.will.not.be.applied.because.it.collides.with.1", methodName, PhpLangUtil.toShortName(conflictTraitFqn))
                );
            }
        }
        usedMethodsFromTraits.put(methodName, traitFqn);
    }


    /**
     * Adds the resolved interface's super interfaces to the set. An unresolved name, or one
     * already present, adds nothing.
     */
    private static void addAllSuperInterfaces(@NotNull ClassReference reference, @NotNull Set<? super String> interfaces) {
        PsiElement phpClass = reference.resolve();
        if (phpClass instanceof PhpClass && !interfaces.contains(((PhpClass) phpClass).getFQN())) {
            PhpClassHierarchyUtils.processSuperInterfaces((PhpClass) phpClass, true, true, superInterface -> interfaces.add(superInterface.getFQN()));
        }
    }

    /**
     * Error over a node. A null or empty node is skipped, so no zero-width annotation is created.
     */
    public static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @Nls @NotNull String message) {
        if (node != null && node.getTextLength() != 0) {
            holder.newAnnotation(HighlightSeverity.ERROR, message).range(node).create();
        }
    }



  /**
   * Error over a range, with the fixes turned into intentions by asIntention in the order given. A
   * null or empty range is skipped. A null message or fixes array goes to $$$reportNull$$$0, which
   * throws IllegalStateException.
   */
  public static void createErrorAnnotation(AnnotationHolder holder, @Nullable TextRange e, @Nls @NotNull String message, CommonIntentionAction... fixes) {
    if (message == null) {
      $$$reportNull$$$0(67);
    }
    if (fixes == null) {
      $$$reportNull$$$0(68);
    }
    if (e == null || e.getLength() == 0) return;
    AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.ERROR, message).range(e);
    for (CommonIntentionAction fix : fixes) {
      builder = builder.withFix(fix.asIntention());
    }
    builder.create();
  }

  /**
   * Error over an element's text range, passed on to the range version.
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

  /**
   * For getIterator in a class that has IteratorAggregate among its supers, a returned value that
   * isn't convertible to Traversable or Iterator, and isn't null, is an error. Every return inside
   * a function then gets the null and void checks.
   */
  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    com.jetbrains.php.lang.psi.elements.Function method =
      PhpPsiUtil.getParentOfClass(returnStatement, com.jetbrains.php.lang.psi.elements.Function.class);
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

    if (method != null) {
      checkReturnStatementNullability(method, returnStatement, method.getTypeDeclaration());
      checkNoReturnArgumentForVoidFunction(method, returnStatement);
    }
  }


  /**
   * A return with a value inside a function declared void is an error. Ordinary functions get
   * PhpDeleteElementQuickFix on the value and, when getChangeReturnTypeFix finds a type, a
   * return-type change; property hooks get the error with no fix.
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

    if (function instanceof PhpPropertyHook) {
      createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.void.function.must.not.return.value"));
    } else {
      createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.void.function.must.not.return.value"),
                            fixes.toArray(ModCommandAction.EMPTY_ARRAY));
    }
  }

  /**
   * A fix that changes the return type to the returned value's global type, with unknown parts
   * removed. It is offered unless that type is void, when there is one type besides null, or
   * several when union types are supported. Example: "return 1;" in a void function offers int; a
   * lone null leaves nothing once null is filtered, so no fix is offered.
   */
  @Nullable
  private static ModCommandAction getChangeReturnTypeFix(@NotNull com.jetbrains.php.lang.psi.elements.Function function, @Nullable PsiElement returnArgument) {
    if (function == null) {
      $$$reportNull$$$0(74);
    }
    if (returnArgument == null) {
      return null;
    }

    // The argument is cast to PhpTypedElement, so callers must pass one.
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
   * Reports "return null" in a function whose declared return type can't hold null. Skipped when
   * the type contains void, is nullable, is exactly mixed, or shares a type with Generator,
   * Iterator, Traversable or iterable. Each null among the arguments contributing to the returned
   * value is marked. PhpMakeReturnTypeNullableFix is offered only when nullable types are
   * supported and no super method declares a non-nullable return type.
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
    if (PhpType.intersects(returnType, PhpType.VOID) || returnType.isNullable() || returnType.equals(PhpType.MIXED)) {
      return;
    }

    if (PhpType.intersects(returnType, GENERATOR_TYPE)) {
      return;
    }

    if (PhpType.intersects(returnType, PROBABLY_GENERATOR_TYPE)) {
      return;
    }

    boolean nullablesSupported = PhpLanguageFeature.NULLABLES.isSupported(function.getProject());
    boolean hasNonNullableSuperMethods = hasNonNullableSuperMethods(function);

    for (PsiElement returnArgument : PhpIncompatibleReturnTypeInspection.collectArgumentsContributingToReturnType(returnStatement.getArgument())) {
      boolean isNull = PhpLangUtil.isNull(returnArgument);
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
   * processSuperMethods returns false once the callback stops at a super method whose declared
   * return type is present, not nullable and free of mixed, so true means such a super method
   * exists. Plain functions give false.
   */
  private static boolean hasNonNullableSuperMethods(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    if (function == null) {
      $$$reportNull$$$0(77);
    }
    Method method = ObjectUtils.tryCast(function, Method.class);
    if (method == null) return false;
    return !PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) ->
      hasNullableOrNoReturnType(superMethod, subClass, baseClass));
  }

  /**
   * Functions and closures: a yield requires a generator-compatible return type, parameters must
   * not repeat, a short arrow function may not return void, reserved class names may not be
   * written fully qualified in the return type, and returning by reference from void is
   * deprecated.
   */
  @Override
  public void visitPhpFunction(com.jetbrains.php.lang.psi.elements.Function function) {
    super.visitPhpFunction(function);

    if (hasYield(function)) {
      checkCorrectReturnGeneratorType(function);
    }

    checkParametersRedefinition(function);

    PhpReturnType returnTypeElement = function.getTypeDeclaration();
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

  /**
   * Warns about '&' before the name of a void function from PHP 8.1, and of a set hook from PHP
   * 8.4, with PhpDeleteElementQuickFix on it. For a FunctionImpl a return type must be written and
   * be void; a set hook is warned whatever its type.
   */
  private void checkVoidFunctionReturnByRef(com.jetbrains.php.lang.psi.elements.Function function, PhpReturnType returnTypeElement) {
    final PhpLanguageLevel languageLevel = PhpLanguageLevel.current(function.getProject());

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
   * fn(): void => ... is an error on the type, since a short arrow function returns its
   * expression. Fixes: a return-type change to the expression's type when one can be found, and
   * PhpDeleteElementQuickFix removing the type together with its colon.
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
   * Scans the function's control flow and stops at the first yield instruction.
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

  /**
   * Method checks: a yield needs a generator-compatible return type (doc methods are skipped);
   * constructors and destructors may not declare a return type, nor may __clone below PHP 8.0; and
   * from PHP 8.0 a private method other than a constructor may not be final. Then come class names
   * in the return type, repeated parameters and return by reference.
   */
  @Override
  public void visitPhpMethod(Method method) {
    super.visitPhpMethod(method);

    if ((!(method instanceof PhpDocMethod)) && hasYield(method)) {
      checkCorrectReturnGeneratorType(method);
    }

    ASTNode nameNode = method.getNameNode();
    PhpReturnType returnType = method.getTypeDeclaration();
    final CharSequence name = method.getNameCS();
    if (nameNode != null && returnType != null) {
      boolean isConstructorOrDestructor = PhpLangUtil.equalsMethodNames("__construct", name) || PhpLangUtil.equalsMethodNames("__destruct", name);
      if (isConstructorOrDestructor || (PhpLangUtil.equalsMethodNames("__clone", name) && !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800))) {
        createErrorAnnotation(holder, returnType, PhpBundle.message("return.type.declaration.is.not.allowed"));
      }
    }

    if (method instanceof MethodImpl &&
        PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
        method.getAccess().isPrivate()) {
      ASTNode kwFinalNode = ((MethodImpl) method).getModifierList().getNode().findChildByType(PhpTokenTypes.kwFINAL);
      PsiElement finalKeyword = kwFinalNode != null ? kwFinalNode.getPsi() : null;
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

  /**
   * Constructor, destructor, and every magic method except __call, __callStatic and __invoke.
   */
  static boolean isForbiddenEnumMethodName(CharSequence name) {
    return PhpLangUtil.equalsMethodNames("__construct", name) || PhpLangUtil.equalsMethodNames("__destruct", name) ||
           isForbiddenMagicMethodNameForEnum(name);
  }

  public static boolean isForbiddenMagicMethodNameForEnum(CharSequence name) {
    return PhpLangUtil.isMagicMethod(name) && !"__callStatic".contentEquals(name) && !"__call".contentEquals(name) && !"__invoke".contentEquals(name);
  }

  /**
   * From PHP 7.0, a parameter name used twice is an error. With two parameters the second is
   * marked; with more, every occurrence after the first. Example: ($a, $b, $a, $a) marks the third
   * and the fourth.
   */
  private void checkParametersRedefinition(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    if (function == null) {
      $$$reportNull$$$0(80);
    }
    if (PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) {
      Parameter[] parameters = function.getParameters();
      if (parameters.length > 1) {
        if (parameters.length == 2 && parameters[0].getName().equals(parameters[1].getName())) {
          createErrorAnnotation(holder, parameters[1], PhpBundle.message("redefinition.of.parameters.is.not.allowed"));
        }
        else {
          Set<String> duplicates = new HashSet<>();
          Arrays.stream(parameters)
            .filter(parameter -> !duplicates.add(parameter.getName()))
            .forEach(parameter -> createErrorAnnotation(holder, parameter, PhpBundle.message("redefinition.of.parameters.is.not.allowed")));
        }
      }
    }
  }

  /**
   * Property and class constant checks: self-referencing constants, allowed default expressions,
   * typed defaults, readonly and virtual properties with defaults, and the type of a set hook's
   * parameter.
   */
  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);

    PhpClass aClass = field.getContainingClass();
    assert aClass != null; //Field doesn't exist without class :-)

    if (field.isConstant()) {
      PsiElement defaultValue = field.getDefaultValue();
      // A constant whose value refers to itself, such as const A = self::A + 1, is an error unless
      // some subclass overrides it.
      if (defaultValue != null && expressionHasReferenceToConstant(field, defaultValue)) {
        boolean hasOverridingConst = !PhpClassHierarchyUtils.processOverridingMembers(field, PhpClassHierarchyUtils.FALSE_PROCESSOR);
        if (!hasOverridingConst) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("cannot.declare.self.referencing.constant"));
        }
      }
    }

    PsiElement defaultValue = field.getDefaultValue();
    if (defaultValue != null) {
      if (field.isConstant()) {
        // A constant's value must pass both the constant-value test and the field-default test.
        // Typed constants also check the value against their type.
        if (!PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue) || !PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("annotation.expression.is.not.allowed.as.class.constant.value"));
        }
        if (PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(field.getProject())) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
      else {
        // A readonly property may not have a default. PhpInitializePropertyInConstructorQuickFix
        // is offered only when the constructor doesn't already assign that property.
        if (field.isReadonly()) {
          ModCommandAction[] quickFixes = !PhpClassImpl.getConstructorAssignmentsPerField(aClass).containsKey(field.getName()) ?
                                     new ModCommandAction[] { new PhpInitializePropertyInConstructorQuickFix(defaultValue) } :
                                     ModCommandAction.EMPTY_ARRAY;
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("readonly.property.cannot.have.default.value"), quickFixes);
        }
        else if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue) &&
                 (!(field instanceof PhpPromotedFieldParameterImpl) || isAllowedAsParameterDefaultValue(defaultValue))) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.field.default.value"));
        }

        // A virtual hooked property can't have a default; after this error the type and hook
        // checks are skipped.
        if (PhpLanguageFeature.PROPERTY_HOOKS.isSupported(field.getProject()) && field.isVirtualProperty()) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.cannot.specify.default.value.for.virtual.hooked.property"),
                                new PhpDumbAwareAnnotatorVisitor.PhpRemoveDefaultValueQuickFix(field));
          return;
        }

        // Promoted properties get their typed-default check from visitPhpParameter instead.
        if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(field.getProject()) && !(field instanceof PhpPromotedFieldParameterImpl)) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
    }

    // A set hook with exactly one parameter must accept the property's type; any other parameter
    // count ends the method.
    if (PhpLanguageFeature.PROPERTY_HOOKS.isSupported(field.getProject())) {
      final PhpPropertyHook setHook = ContainerUtil.find(field.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK);
      if (setHook != null) {
        Parameter singleParameter = ContainerUtil.getOnlyItem(Arrays.stream(setHook.getParameters()).toList());
        if (singleParameter == null) return;

        PhpType fieldType = field.getDeclaredType();
        PhpType parameterType = singleParameter.getDeclaredType();
        if (!areParameterHookTypeAndFieldTypeCompatible(fieldType, parameterType, field.getProject())) {
          var paramTypeDeclaration = singleParameter.getTypeDeclaration();
          // For an untyped property with a typed parameter, the fixes delete the parameter type or
          // give the property the parameter's type. Otherwise the fix adds the missing property
          // types to the parameter's type.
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



  /**
   * Both must be typed, or both untyped. The parameter's non-extendable primitive types must
   * include the property's. If the property has class types, the parameter must have some, and
   * each property class type, with its self-signature removed, must be convertible to the
   * parameter's, unless the parameter's resolved class part isn't object-like. Example: a property
   * typed int|string with a parameter typed int fails on string.
   */
  public static boolean areParameterHookTypeAndFieldTypeCompatible(PhpType fieldType, PhpType parameterType, Project project) {
    if (fieldType.isEmpty() != parameterType.isEmpty()) {
      return false;
    }
    PhpType fieldPrimitiveType = fieldType.filterOut(it -> !PhpType.isNotExtendablePrimitiveType(it));
    PhpType parameterPrimitiveType = parameterType.filterOut(it -> !PhpType.isNotExtendablePrimitiveType(it));
    if (!parameterPrimitiveType.getTypes().containsAll(fieldPrimitiveType.getTypes())) {
      return false;
    }

    PhpType fieldNonPrimitiveType = fieldType.filterOut(PhpType::isNotExtendablePrimitiveType);
    PhpType parameterNonPrimitiveType = parameterType.filterOut(PhpType::isNotExtendablePrimitiveType);

    if (parameterNonPrimitiveType.isEmpty() && !fieldNonPrimitiveType.isEmpty()) {
      return false;
    }

    fieldNonPrimitiveType = PhpType.fromStrings(ContainerUtil.map(fieldNonPrimitiveType.getTypes(), PhpTypeSignatureKey.SELF_CLASS::unsign));

    return ContainerUtil.and(fieldNonPrimitiveType.getTypes(),
                             it -> !parameterNonPrimitiveType.filterUnresolved().isObjectOrObjectLike(project) ||
                                   parameterNonPrimitiveType.isConvertibleFrom(PhpType.pluralise(it), project));
  }

  /**
   * True when some class constant reference in the expression has the constant's name and its
   * first resolve result is that very constant.
   */
  private static boolean expressionHasReferenceToConstant(@NotNull Field constant, @NotNull PsiElement expression) {
    return SyntaxTraverser.psiTraverser(expression).filter(ClassConstantReference.class)
      .filter(e -> Objects.equals(e.getName(), constant.getName()))
      .filter(e -> constant.equals(Arrays.stream(e.multiResolve(false)).findFirst().map(ResolveResult::getElement).orElse(null)))
      .isNotEmpty();
  }

  /**
   * Reports a default that doesn't fit a declared type that is present and isn't mixed; the fixes
   * come from getCompatibleType's single type through getChangeFieldTypeFixes.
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

    PhpType defaultValueType = ((PhpTypedElement)defaultValue).getGlobalType();
    PhpType type = getCompatibleType(declaredType, defaultValueType);

    createIncompatibleDefaultValueAnnotation(holder, field, declaredType, defaultValue,
                                             getChangeFieldTypeFixes(field, defaultValue, declaredType, type));
  }

  /**
   * No fixes when there is no single compatible type, when the property overrides or is overridden
   * (changing its type would break the hierarchy), or when the declared type has an intersection.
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

  /**
   * The parameter version also gives no fixes when the enclosing method is inside a hierarchy or
   * the type has an intersection.
   */
  private static CommonIntentionAction[] getChangeParameterTypeFixes(@NotNull Parameter parameter,
                                                                     @NotNull PsiElement defaultValue,
                                                                     @NotNull PhpType declaredType,
                                                                     @Nullable PhpType type) {
    if (type == null) return IntentionAction.EMPTY_ARRAY;

    Method method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method != null && isInsideHierarchy(method) || declaredType.hasIntersectionType()) return IntentionAction.EMPTY_ARRAY;

    Function<PhpType, PhpChangeTypeToMatchDefaultValueFix> quickFixFactory =
      newType -> new PhpChangeParameterTypeToMatchDefaultValueFix(defaultValue, declaredType, newType);

    return getChangeTypeFixes(defaultValue, declaredType, type, quickFixFactory);
  }

  /**
   * Fixes, in order: the default's type generalised by ParameterImpl.generaliseDefaultValueType;
   * with union types, the declared type plus the default's type; and that union generalised as
   * well when it contains false, or true from PHP 8.2. Below 8.2, true is first replaced by bool.
   */
  private static CommonIntentionAction[] getChangeTypeFixes(@NotNull PsiElement defaultValue,
                                                            @NotNull PhpType declaredType,
                                                            @NotNull PhpType type,
                                                            @NotNull Function<? super PhpType, ? extends PhpChangeTypeToMatchDefaultValueFix>
                                                              typeFixerFactory) {
    boolean atLeast82 = PhpLanguageLevel.current(defaultValue.getProject()).isAtLeast(PhpLanguageLevel.PHP820);
    if (!atLeast82 && type.getTypes().contains("\\true")) {
      type = type.filter(PhpType.TRUE).add(PhpType.BOOLEAN);
    }

    Collection<CommonIntentionAction> fixes = new ArrayList<>();

    PhpChangeTypeToMatchDefaultValueFix changeFix =
      typeFixerFactory.apply(ParameterImpl.generaliseDefaultValueType(type));
    fixes.add(changeFix);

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
    if (classMember.getModifier().isPrivate()) {
      return false;
    }

    // FALSE_PROCESSOR stops at the first member met, so a false result from either walk means an
    // overriding member or a super member exists.
    return !PhpClassHierarchyUtils.processOverridingMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR)
           || !PhpClassHierarchyUtils.processSuperMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR);
  }

  /**
   * When the declared type has primitive parts, the message names them, with iterable replaced by
   * array. Otherwise the message says the value is illegal, passing 1 for a constant and 0 for a
   * property.
   */
  private static void createIncompatibleDefaultValueAnnotation(@NotNull AnnotationHolder holder,
                                                               @NotNull Field field,
                                                               @NotNull PhpType declaredType,
                                                               @NotNull PsiElement defaultValue,
                                                               CommonIntentionAction @NotNull [] fixes) {
    PhpType globalDeclaredType = declaredType.global(defaultValue.getProject());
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
    // Example: a declared int with a null default gives int|null; a default of [1, 2] gives array;
    // a default with several or ambiguous types gives null, and then no fixes follow.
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

  /**
   * A null default needs a nullable or mixed type. Other defaults go to
   * isParameterDefaultValueCompatibleWithType, strictly for properties and not for promoted ones.
   */
  public static boolean isPropertyDefaultValueTypeCompatible(Field field,
                                                             @NotNull PhpType fieldDeclaredType,
                                                             @Nullable PsiElement defaultValue) {
    if (defaultValue == null) {
      return true;
    }

    fieldDeclaredType = fieldDeclaredType.global(field.getProject());
    if (PhpLangUtil.isNull(defaultValue) && !fieldDeclaredType.isNullable() && !PhpType.intersects(fieldDeclaredType, PhpType.MIXED)) {
      return false;
    }
    return isParameterDefaultValueCompatibleWithType(defaultValue, fieldDeclaredType, !(field instanceof PhpPromotedFieldParameterImpl));
  }

  /**
   * True when the declared type contains false or true and the default's type is plain bool, as
   * with false|int and a bool-typed default.
   */
  @Contract(pure = true)
  public static boolean falseTrueAndBooleanNonCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    return (fieldDeclaredType.getTypes().contains("\\false") || fieldDeclaredType.getTypes().contains("\\true")) &&
           defaultValueType.equals(PhpType.BOOLEAN);
  }

  /**
   * Highlight key chosen by access; a missing field counts as public.
   */
  public static TextAttributesKey getInstanceFieldHighlightingData(@Nullable Field field) {
    PhpModifier.Access access = field != null ? field.getModifier().getAccess() : PhpModifier.Access.PUBLIC;
    switch (access) {
      case PROTECTED:
        return PhpHighlightingData.PROTECTED_INSTANCE_FIELD;
      case PRIVATE:
        return PhpHighlightingData.PRIVATE_INSTANCE_FIELD;
      case PUBLIC:
        return PhpHighlightingData.INSTANCE_FIELD;
    }
    throw new IncompatibleClassChangeError();
  }

  /**
   * For define(), the type of the second argument must be allowed (allowedDefineValue). For const,
   * a built-in name can't be redeclared, the value must be allowed, and the declaration must be at
   * top level. Both of those errors offer PhpReplaceWithDefineQuickFix when define would accept
   * the value.
   */
  @Override
  public void visitPhpConstant(Constant constant) {
    super.visitPhpConstant(constant);

    if (constant instanceof PhpDefineImpl) {
      PsiElement[] parameters = ((PhpDefineImpl)constant).getParameters();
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

  /**
   * From PHP 8.1 any value is accepted. Before that, a new expression of a named class is
   * accepted, as is a value whose type is empty or contains at least one allowed type.
   */
  private static boolean allowedDefineValue(PsiElement value) {
    if (PhpLanguageLevel.current(value.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
      return true;
    }
    // A first child that is a PhpClass means an anonymous class declared inline, which doesn't
    // pass here.
    if (value instanceof NewExpression && !(((NewExpression)value).getFirstPsiChild() instanceof PhpClass)) {
      return true;
    }
    PhpIndex index = PhpIndex.getInstance(value.getProject());
    PhpType type = new PhpType().add(value).global(value.getProject());
    return type.isEmpty() || ContainerUtil.exists(type.getTypes(), t -> allowedDefineValueType(index, t));
  }

  /**
   * Anonymous classes are refused; primitives, arrays and plural primitives pass; any other class
   * passes unless nonPrimitiveWithoutToString holds for it.
   */
  private static boolean allowedDefineValueType(PhpIndex index, String t) {
    if (PhpType.isAnonymousClass(t)) {
      return false;
    }
    return PhpType.isNotExtendablePrimitiveType(t) ||
           PhpType.isArray(t) ||
           PhpType.isPluralPrimitiveType(t) ||
           !PhpType.nonPrimitiveWithoutToString(t, index);
  }

  /**
   * True inside any named element other than a namespace, such as a function or a class, and below
   * a control statement or a try block.
   */
  public static boolean notAllowedConstantDeclarationPlace(Constant constant) {
    PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(constant, true, PhpNamedElement.class);
    return namedElement != null && !(namedElement instanceof PhpNamespace) ||
           PhpPsiUtil.getParentByCondition(constant, true, NOT_ALLOWED_STATEMENT) != null;
  }

  /**
   * Only the modifier lists of methods are checked here.
   */
  @Override
  public void visitPhpModifierList(PhpModifierList modifierList) {
    super.visitPhpModifierList(modifierList);

    PsiElement parent = modifierList.getParent();
    if (parent instanceof Method) {
      checkMemberModifiers((Method)parent, modifierList, holder);
    }
  }


  /**
   * Checks new expressions whose class name isn't static and resolves only to classes.
   * Instantiating an interface, a trait (except new self), an abstract class or an enum is an
   * error; only the first of these that applies is reported. A constructor not accessible here is
   * a separate error. new Foo(...) used as a first-class callable is also an error.
   */
  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    super.visitPhpNewExpression(expression);

    ClassReference classReference = expression.getClassReference();
    PhpClass containingClass = PhpPsiUtil.getParentOfClass(expression, PhpClass.class);
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      Collection<? extends PhpNamedElement> elements =
        ClassReferenceImpl.resolveGlobal(classReference, classReference.getName(), classReference.getNamespaceName(), true);
      Collection<PhpClass> classes = StreamEx.of(elements).select(PhpClass.class).collect(Collectors.toSet());
      // Nothing is reported when some candidate isn't a class, and each test below requires all
      // candidates to agree.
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
        if (ContainerUtil.and(classes, c -> inaccessibleConstructorExists(containingClass, c))) {
          // The message is built from the first candidate's constructor and its class.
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
    if (hasOnlyVariadicOperator(parameterList)) {
      createErrorAnnotation(holder, parameterList.getFirstChild(), PhpBundle.message("cannot.create.closure.for.new.expression"),
                            new PhpReplaceFirstClassCallableInNewExpressionQuickFix(expression));
    }
  }

  /**
   * True when the list is exactly "..." with nothing after it, as in new Foo(...).
   */
  static boolean hasOnlyVariadicOperator(@Nullable PhpPsiElement elementsList) {
    if (elementsList == null) return false;
    return PhpPsiUtil.isOfType(elementsList.getFirstChild(), PhpTokenTypes.opVARIADIC) &&
           PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementsList.getFirstChild(), true) == null;
  }

  /**
   * A class with no constructor has nothing inaccessible.
   */
  private static boolean inaccessibleConstructorExists(PhpClass containingClass, PhpClass clazz) {
    Method constructor = clazz.getConstructor();
    return constructor != null && !constructorAccessibleInContext(constructor, containingClass);
  }


  /**
   * Trait use rules: an alias the trait already has as a method, an insteadof with no targets,
   * targets the class doesn't use, an insteadof without a Trait:: prefix, and a trait told to
   * replace itself. An alias without a prefix is ambiguous when its method exists in several used
   * traits.
   */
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
      // An empty target list is reported, but the other checks still run.
      if (overrides.isEmpty()) {
        createErrorAnnotation(holder, rule, PhpBundle.message("target.trait.should.be.specified"));
      }
      MethodReference methodReference = rule.getOriginalReference();
      if (methodReference == null) {
        return;
      }
      checkRequiredTraitsArePresent(overrides, methodReference);

      ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
      // Without a Trait:: prefix, an insteadof rule is an error offering
      // PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction; an empty reference gets no
      // error.
      if (originalTraitReference == null) {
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
      // An override naming the original trait itself is an error.
      for (ClassReference override : overrides) {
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
      // Names of the traits whose method an unprefixed alias resolves to; more than one is
      // ambiguous and gets one fix per trait. Example: use A, B { foo as bar; } with foo in both
      // traits.
      List<String> traitsNamesWithResolvedMethod = StreamEx.of(reference.multiResolve(false))
        .map(ResolveResult::getElement)
        .select(Method.class)
        .map(PhpClassMember::getContainingClass)
        .nonNull()
        .map(PhpNamedElement::getName)
        .collect(Collectors.toList());
      String name = reference.getName();
      if (traitsNamesWithResolvedMethod.size() > 1) {
        CommonIntentionAction[] fixes = ContainerUtil.map2Array(traitsNamesWithResolvedMethod, CommonIntentionAction.class, traitName -> new PhpAddTraitUseRuleQuickFix(traitName).asIntention());
        createErrorAnnotation(holder, reference, PhpBundle.message("an.alias.was.defined.for.method.0.which.exists.in.1",
                                                                   name, StringUtil.join(traitsNamesWithResolvedMethod,
                                                                                         ", ")), fixes);
      }
    }
  }

  /**
   * Each insteadof target must be one of the containing class's used traits, compared by FQN
   * ignoring case. A class that uses no traits is skipped.
   */
  public void checkRequiredTraitsArePresent(Collection<? extends ClassReference> overrides, MethodReference methodReference) {
    PhpClass containingClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);
    if (containingClass != null) {
      Collection<String> usedTraitNames = CollectionFactory.createCaseInsensitiveStringSet();
      ContainerUtil.addAll(usedTraitNames, containingClass.getTraitNames());

      if (!usedTraitNames.isEmpty()) {
        for (ClassReference override : overrides) {
          String fqn = override.getFQN();
          if (fqn != null && !usedTraitNames.contains(fqn)) {
            createErrorAnnotation(holder, override,
                                  PhpBundle.message("required.trait.0.wasn.t.added.to.1", PhpLangUtil.toShortName(fqn), PhpLangUtil
                                    .toShortName(containingClass.getFQN())), new PhpAddTraitUseRuleQuickFix(fqn).asIntention());
          }
        }
      }
    }
  }

  /**
   * Accessible when the access visible from contextClass isn't weaker than the constructor's
   * access.
   */
  public static boolean constructorAccessibleInContext(@NotNull Method constructor, @Nullable PhpClass contextClass) {
    return !getStrictestAccessibleInContextReferenceAccess(constructor.getContainingClass(), contextClass, constructor.getName())
      .isWeakerThan(constructor.getAccess());
  }

  /**
   * The thrown value must be a Throwable, or something that could be one
   * (isCouldBeDerivedFromException).
   */
  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    super.visitPhpThrowExpression(throwExpression);

    PhpTypedElement argument = throwExpression.getArgument();
    if (argument != null && !isCouldBeDerivedFromException(throwExpression.getProject(), argument)) {
      createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  /**
   * The same test applied to catch types, reported as a warning.
   */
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

  /**
   * Interpolated parts of a string must be simple: a plain variable, or an expression that passes
   * possiblePartOfStringInterpolation. A heredoc's indentation is validated as well.
   */
  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    super.visitPhpStringLiteralExpression(expression);
    PhpPsiElement psiChild = expression.getFirstPsiChild();
    while (psiChild != null) {
      PhpPsiElement firstPsiChild = psiChild.getFirstPsiChild();
      IElementType type = psiChild.getFirstChild().getNode().getElementType();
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
        // The returned range is relative to the string, so it is shifted to file offsets.
        holder.newAnnotation(HighlightSeverity.ERROR, validationMessage.second).range(validationMessage.first.shiftRight(expression.getTextRange().getStartOffset())).create();
      }
    }

    super.visitPhpStringLiteralExpression(expression);
  }

  /**
   * Variables, array accesses and nested strings pass. Field, method and function references pass
   * unless the part starts with "${" or with a variable token.
   */
  public static boolean possiblePartOfStringInterpolation(Class<? extends PsiElement> element, IElementType firstElementType) {
    return Variable.class.isAssignableFrom(element)
           || ArrayAccessExpression.class.isAssignableFrom(element)
           || StringLiteralExpression.class.isAssignableFrom(element)
           || (!PhpTokenTypes.DOLLAR_LBRACE.equals(firstElementType)
               && !PhpStubElementTypes.VARIABLE.equals(firstElementType)
               && (FieldReference.class.isAssignableFrom(element)
                   || MethodReference.class.isAssignableFrom(element)
                   || FunctionReference.class.isAssignableFrom(element)));
  }

  /**
   * True when the type is convertible to Throwable. Otherwise, each non-primitive FQN that names
   * no known class, or names an interface, makes it true. False when every type is primitive or a
   * known class outside Throwable.
   */
  public static boolean isCouldBeDerivedFromException(final @NotNull Project project, final @NotNull PhpTypedElement typedElement) {
    PhpType type = typedElement.getType();
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    if (PhpType.THROWABLE.isConvertibleFromGlobal(project, type)) {
      return true;
    }

    for (String fqn : type.global(project).getTypes()) {
      if (PhpType.isPrimitiveType(fqn)) {
        continue;
      }

      if (phpIndex.getClassesByFQN(fqn).isEmpty()) {
        return true;
      }

      if (!phpIndex.getInterfacesByFQN(fqn).isEmpty()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Parameters outside doc methods: default values, variadics, class names in types, $this as a
   * name, and the rules for promoted properties. At the end the name gets parameter highlighting.
   */
  @Override
  public void visitPhpParameter(Parameter parameter) {
    super.visitPhpParameter(parameter);
    PsiElement method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method instanceof PhpDocMethod) {
      return;
    }

    // Set once the default has been reported, so the typed-property check below doesn't report the
    // same default again.
    boolean parameterTypeIsIncompatible = false;
    PsiElement defaultValue = parameter.getDefaultValue();

    if (defaultValue != null) {
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("variadic.parameter.cannot.have.a.default.value"));
      }
      if (!isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.parameter.default.value"));
        parameterTypeIsIncompatible = true;
      } else {
        // Variadic parameters are already reported for having a default, and they skip the type
        // check.
        if (!parameter.isVariadic() && defaultValue instanceof PhpTypedElement) {
          parameterTypeIsIncompatible = checkParameterTypeCompatibility(parameter, (PhpTypedElement)defaultValue);
        }
      }
    }

    // A variadic parameter followed by another parameter is an error.
    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("only.the.last.parameter.can.be.variadic"));
    }

    // Class references in the type declaration child are checked one by one.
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
    // Promoted properties: readonly and asymmetric-visibility ones need a type; a default is
    // checked against the type; promotion is allowed only in a non-abstract constructor and not
    // for a variadic parameter; hooked properties can't be readonly; and modifiers are checked
    // last.
    if (parameter.isPromotedField()) {
      if (((PhpPromotedFieldParameterImpl)parameter).isReadonly() && parameter.getTypeDeclaration() == null) {
        createErrorAnnotation(holder, parameter.getNameNode(), PhpBundle.message("readonly.property.must.have.type"));
      }
      if (((Field)parameter).isPropertyWithAsymmetricVisibility() && parameter.getTypeDeclaration() == null) {
        createErrorAnnotation(holder, parameter.getNameNode(),
                              PhpBundle.message("php.annotator.property.with.asymmetric.visibility.must.have.type"));
      }
      // Skipped when the default was already reported above.
      if (defaultValue != null && parameter.getTypeDeclaration() != null && !parameterTypeIsIncompatible) {
        checkTypedPropertyDefaultValue((PhpPromotedFieldParameterImpl)parameter, defaultValue);
      }

      com.jetbrains.php.lang.psi.elements.Function parentFunction = PhpPsiUtil.getParentOfClass(parameter, com.jetbrains.php.lang.psi.elements.Function.class);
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

  /**
   * An array literal, or anything allowed as a constant value.
   */
  private static boolean isAllowedAsParameterDefaultValue(PsiElement defaultValue) {
    return defaultValue instanceof ArrayCreationExpression || PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue);
  }

  /**
   * Walks the parameter's tokens. Any variable modifier other than a visibility modifier or final
   * is an error with PhpDeleteElementQuickFix; var also offers PhpReplaceWithPublicQuickFix. Get
   * and set visibility are counted separately, and each may appear once. Set visibility is checked
   * against get visibility and against the hooks of a virtual property. readonly may appear once.
   */
  private void checkPromotedPropertyModifiers(Parameter parameter) {
    PsiElement child = parameter.getFirstChild();
    int visibilityMod = 0;
    int visibilityWriteMod = 0;
    int readonlyMod = 0;
    Project project = parameter.getProject();

    while (child != null) {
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
        if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(project) && PhpModifierListImpl.isSetOperationModifier(child)) {
          PhpPromotedFieldParameterImpl promotedField = ObjectUtils.tryCast(parameter, PhpPromotedFieldParameterImpl.class);
          if (promotedField != null) {
            PhpModifier modifier = promotedField.getModifier();
            PhpModifier.Access setAccess = modifier.getSetAccess();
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
        if (visibilityMod > 1 || visibilityWriteMod > 1) {
          createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"), new PhpDeleteElementQuickFix(child));
        }
      }
      if (isReadonlyKeyword(project, child.getNode())) {
        if (++readonlyMod > 1) {
          createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"), new PhpDeleteElementQuickFix(child));
        }
      }
      child = child.getNextSibling();
    }
  }

  /**
   * Returns true when it reported an error. The message shows the declared type and the default's
   * type, with fixes built from getCompatibleType.
   */
  private boolean checkParameterTypeCompatibility(Parameter parameter, PhpTypedElement defaultValue) {
    PhpType parameterType = parameter.getDeclaredType().global(parameter.getProject());
    if (isParameterDefaultValueCompatibleWithType(defaultValue, parameterType, false)) {
      return false;
    }

    PhpType defaultValueType = defaultValue.getGlobalType();

    PhpType compatibleType = getCompatibleType(parameterType, defaultValueType);
    CommonIntentionAction[] fixes = getChangeParameterTypeFixes(parameter, defaultValue, parameterType, compatibleType);
    createErrorAnnotation(holder, defaultValue, PhpBundle.message("argument.passed.must.be.of.the.type.0.1.given", parameterType, defaultValueType), fixes);

    return true;
  }

  /**
   * An untyped parameter accepts anything; otherwise the default's global type decides.
   */
  public static boolean isParameterDefaultValueCompatibleWithType(PsiElement defaultValue, PhpType parameterType, boolean strict) {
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

  /**
   * Empty or mixed types accept any default. A default that may be null is refused for a lone
   * intersection type; otherwise it is accepted when computable at compile time, or when the type
   * is nullable, shares a type with it, or contains mixed. So "Foo $x = null" passes because null
   * is computable at compile time, while "A&B $x = null" fails. Any other default needs some
   * non-null part of the type for which Type.checkCompatibility reports nothing.
   */
  public static boolean isDefaultValueCompatibleWithParameterType(@NotNull Project project, @NotNull PhpType parameterType,
                                                                  @NotNull PhpType defaultValueType,
                                                                  boolean strict, boolean isComputableCompileTimeDefaultValue) {
    if (parameterType.isEmpty() || parameterType.equals(PhpType.MIXED)) {
      return true;
    }
    if (defaultValueType.isNullable()) {
      // param with type including null and '= <computed value>' or '= null' is correct
      return !(parameterType.hasIntersectionType() && parameterType.size() == 1) &&
             (isComputableCompileTimeDefaultValue || parameterType.isNullable() || PhpType.intersects(parameterType, defaultValueType) || PhpType.intersects(PhpType.MIXED, parameterType));
    }

    // 'bool', 'false' and 'true' combinations are checked separately
    if (falseTrueAndBooleanNonCompatible(parameterType, defaultValueType)) {
      return false;
    }

    return ContainerUtil.exists(parameterType.filterNull().getTypes(), t -> Type.checkCompatibility(project, new Type(defaultValueType.getTypes()), new Type(t), false, strict, false, isComputableCompileTimeDefaultValue).isEmpty());
  }

  /**
   * Class names in a parameter type: fully qualified reserved names, and static, which parameter
   * types may not use.
   */
  private void checkParameterClassReference(ClassReference classReference) {
    checkInvalidClassName(classReference);

    if (isStaticKeywordClassReference(classReference)) {
      createErrorAnnotation(holder, classReference, PhpBundle.message("static.is.not.allowed.in.parameter.type.declaration"));
    }
  }


  /**
   * Type declaration checks: DNF grouping, enum backing types, true with false, ?null, standalone
   * types (void, mixed, never) inside unions, void or never outside return types, array brackets
   * in real types, non-class types in intersections, & mixed with |, duplicates, and ? combined
   * with union types.
   */
  @Override
  public void visitPhpTypeDeclaration(final @NotNull PhpTypeDeclaration typeDeclaration) {
    final Project project = typeDeclaration.getProject();
    if (PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(project)) {
      checkCorrectIntersectionAndUnionGroupUsage(typeDeclaration);
    }

    if (typeDeclaration instanceof PhpBackedEnumTypeImpl) {
      PhpType type = typeDeclaration.getGlobalType();
      // A backed enum's type must be exactly int or exactly string; the fixes offer either.
      if (!type.isEmpty() && !type.equals(PhpType.INT) && !type.equals(PhpType.STRING)) {
        createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("enum.backing.type.must.be.int.or.string"),
                              new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, PhpType.STRING),
                              new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, PhpType.INT)
        );
      }
    }

    boolean isUnionTypeSupported = PhpLanguageFeature.UNION_TYPES.isSupported(project);
    boolean isIntersectionTypeSupported = PhpLanguageFeature.INTERSECTION_TYPES.isSupported(project);
    boolean isIntersectionType = typeDeclaration.isIntersection();

    Collection<ClassReference> classReferences = typeDeclaration.getClassReferences();
    checkFalseAndTrueInSameType(typeDeclaration, classReferences);

    final boolean haveNullReference =
      ContainerUtil.exists(classReferences, classReference -> PhpType.NULL.equals(classReference.resolveLocalType()));

    // ?null is an error, with PhpDeleteElementQuickFix on the '?'.
    if (haveNullReference && classReferences.size() == 1 && typeDeclaration.isNullable()) {
      createErrorAnnotation(holder, typeDeclaration.getFirstChild(), PhpBundle.message("null.cannot.be.marked.as.nullable"),
                            new PhpDeleteElementQuickFix(typeDeclaration.getFirstChild()));
    }

    for (final ClassReference reference : classReferences) {
      boolean isVoid = isVoid(reference);
      // With union types, void in a return type or mixed beside other types is an error. Void
      // anywhere else is a separate error once void return types exist. Never must stand alone and
      // must be a return type.
      if (isUnionTypeSupported &&
          (isVoid && typeDeclaration instanceof PhpReturnType || reference.resolveLocalType().equals(PhpType.MIXED)) &&
          classReferences.size() > 1
      ) {
        createErrorAnnotation(
          holder, reference, PhpBundle.message("can.only.be.used.as.standalone.type", StringUtil.capitalize(reference.getText())),
          getFixesForIncorrectVoidUsages(typeDeclaration, reference));
      }
      else if (isVoid && !(typeDeclaration instanceof PhpReturnType) &&
               PhpLanguageFeature.RETURN_VOID.isSupported(project)
      ) {
        createErrorAnnotation(holder, reference, PhpBundle.message("void.can.only.be.used.as.return.type"),
                              getFixesForIncorrectVoidUsages(typeDeclaration, reference));
      }
      else if (PhpLanguageFeature.RETURN_NEVER.isSupported(project) && reference.resolveLocalType().equals(PhpType.NEVER)) {
        if (classReferences.size() > 1) {
          createErrorAnnotation(holder, reference,
                                PhpBundle.message("can.only.be.used.as.standalone.type", StringUtil.capitalize(reference.getText())));
        }
        else if (!(typeDeclaration instanceof PhpReturnType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("never.can.only.be.used.as.return.type"));
        }
      }
      // Bracket notation such as int[] isn't allowed in a real type; the error spans the name
      // through the last bracket.
      if (getPluralDimension(reference) > 0) {
        createErrorAnnotation(holder, getRangeUntilLastBracket(reference), PhpBundle.message("plural.types.are.not.allowed.in.real.types"),
                              new PhpRemoveBracketsFix(), new PhpUpdateTypeFix());
      }
      if (isIntersectionTypeSupported && isIntersectionType && !isTypeCanBePartOfIntersection(reference)) {

        ArrayList<CommonIntentionAction> fixes = new ArrayList<>();

        // The removal fix is withheld only when a null member exists, there are at most two
        // members, and this member isn't nullable.
        if (reference.getType().isNullable() || !haveNullReference || classReferences.size() > 2) {
          fixes.add(new PhpChangeTypeQuickFix(reference, null));
        }

        createErrorAnnotation(
          holder,
          reference,
          PhpBundle.message("type.0.cannot.be.part.of.an.intersection.type", reference.getText()),
          fixes.toArray(CommonIntentionAction.EMPTY_ARRAY)
        );
      }
    }

    if (isUnionTypeSupported) {
      if (classReferences.size() > 1) {
        // & and | together without grouping is an error. When DNF grouping is supported and the
        // declaration has no groups yet, PhpGroupIntersectionTypesQuickFix is offered.
        if (isIntersectionType && PhpPsiUtil.getChildOfType(typeDeclaration, PhpTokenTypes.opBIT_OR) != null) {
          boolean withoutExistingIntersectionTypeGroups =
            PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(project) &&
            PhpPsiUtil.getChildOfType(typeDeclaration, PhpElementTypes.CLASS_REFERENCES_GROUP) == null;

          final CommonIntentionAction @NotNull [] fixes = withoutExistingIntersectionTypeGroups ?
                                                          new CommonIntentionAction[] {new PhpGroupIntersectionTypesQuickFix(typeDeclaration)} :
                                                          IntentionAction.EMPTY_ARRAY;
          createErrorAnnotation(
            holder,
            typeDeclaration,
            PhpBundle.message("cannot.mix.amp.and.pipe.in.type.declaration"),
            fixes
          );
        }
        checkDuplicateTypes(typeDeclaration);
        // Each '?' among the declaration's direct children is then reported.
        final boolean nullReferenceExists = ((PhpTypeDeclarationImpl)typeDeclaration).findNullReference() != null;
        SyntaxTraverser.psiApi().children(typeDeclaration)
          .filter(element -> PhpPsiUtil.isOfType(element, PhpTokenTypes.opQUEST))
          .forEach(element -> registerInvalidNullabilityNotationError(element, nullReferenceExists, isIntersectionType));
      }
      else if (typeDeclaration.isNullable() && classReferences.size() == 1 &&
               ContainerUtil.getFirstItem(classReferences).resolveLocalType().equals(PhpType.MIXED)) {
        final PsiElement quest = typeDeclaration.getFirstChild();
        createErrorAnnotation(holder, quest, PhpBundle.message("union.types.mixed.cannot.be.nullable"),
                              new PhpDeleteElementQuickFix(quest, PhpBundle.message("quick.fix.delete", "?")));
      }
    }
  }

  /**
   * A group "(A&B)" is allowed only as part of a union. A declaration that is just one group gets
   * PhpUnwrapClassReferenceGroupQuickFix; an intersection containing groups gets
   * PhpReplaceWithUnionTypeQuickFix. The insides of the groups are checked afterwards.
   */
  private void checkCorrectIntersectionAndUnionGroupUsage(PhpTypeDeclaration declaration) {
    List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(declaration);
    if (groups.isEmpty()) return;

    if (groups.size() == 1 && PhpTypeDeclarationImpl.getDirectClassReferences(declaration).isEmpty()) {
      createErrorAnnotation(
        holder,
        declaration,
        PhpBundle.message("usage.of.intersection.types.grouping.is.allowed.only.as.part.of.union.type"),
        new PhpUnwrapClassReferenceGroupQuickFix(declaration)
      );
    }

    if (declaration.isIntersection()) {
      createErrorAnnotation(
        holder,
        declaration,
        PhpBundle.message("usage.of.intersection.types.grouping.is.allowed.only.as.part.of.union.type"),
        new PhpReplaceWithUnionTypeQuickFix(declaration)
      );
    }

    checkPipeOperatorInsideGroups(declaration, groups);
  }

  /**
   * A group with one member gets PhpUnwrapClassReferenceQuickFix. A '|' inside a group is an
   * error: when the declaration can be rewritten in DNF, one error covers the whole declaration
   * with that form as its fix, and the method returns. Otherwise each '|' offers
   * PhpReplaceWithBitAndQuickFix.
   */
  private void checkPipeOperatorInsideGroups(PhpTypeDeclaration declaration, List<? extends PsiElement> groups) {
    for (PsiElement group : groups) {
      Collection<ClassReference> classReferences = PhpTypeDeclarationImpl.getDirectClassReferences(group);
      if (classReferences.size() == 1) {
        createErrorAnnotation(
          holder,
          group,
          PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
          new PhpUnwrapClassReferenceQuickFix(group)
        );
      }
      else {
        for (PsiElement pipe : PhpPsiUtil.getChildrenOfType(group, PhpTokenTypes.opBIT_OR)) {
          String dnfForm = computeDnfForm(declaration);
          if (dnfForm != null) {
            createErrorAnnotation(
              holder,
              declaration,
              PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
              new PhpReplaceWithDnfTypeDeclarationQuickFix(declaration, dnfForm)
            );
            return;
          }
          createErrorAnnotation(
            holder,
            pipe,
            PhpBundle.message("only.intersection.type.can.be.used.for.grouping1"),
            new PhpReplaceWithBitAndQuickFix(pipe)
          );
        }
      }
    }
  }

  /**
   * Rewrites A&(B|C) as (A&B)|(A&C). Each union part must be a single type, or an intersection
   * with one group that has no '&' inside. A group standing alone as a part, or any part that
   * can't be rewritten, gives null. Trace for "A&(B|C)": there is one part, [A, group]; the prefix
   * is A; the group's members B and C give "(A&B)|(A&C)".
   */
  private static @Nullable String computeDnfForm(PhpTypeDeclaration declaration) {
    Collection<@NonNls String> types = new ArrayList<>();
    for (Collection<PsiElement> elements : splitByUnionType(declaration)) {
      PsiElement onlyItem = ContainerUtil.getOnlyItem(elements);
      if (PhpPsiUtil.isOfType(onlyItem, PhpElementTypes.CLASS_REFERENCES_GROUP)) {
        return null;
      }
      else if (onlyItem != null) {
        types.add(onlyItem.getText());
      }
      else {
        String dnfType = computeDnfTypeFromIntersectionWithGroup(elements);

        if (dnfType == null) {
          return null;
        }
        types.add(dnfType);
      }
    }
    return !types.isEmpty() ? StringUtil.join(types, "|") : null;
  }

  private static @Nullable String computeDnfTypeFromIntersectionWithGroup(Collection<? extends PsiElement> elements) {
    PsiElement onlyGroup = ContainerUtil.getOnlyItem(
      ContainerUtil.filter(elements, element -> PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_REFERENCES_GROUP)));
    if (onlyGroup != null && PhpPsiUtil.getChildOfType(onlyGroup, PhpTokenTypes.opBIT_AND) == null) {
      @NonNls Collection<PsiElement> elementsStartingGroup =
        ContainerUtil.filter(elements, e -> e instanceof ClassReference);

      String prefix = StringUtil.join(elementsStartingGroup, e -> e.getText(), "&");

      return PhpTypeDeclarationImpl.getDirectClassReferences(onlyGroup)
        .stream()
        .map(type -> "(" + prefix + "&" + type.getText() + ")")
        .collect(Collectors.joining("|"));
    }
    return null;
  }

  /**
   * split intersection types by union type
   */
  public static Collection<Collection<PsiElement>> splitByUnionType(PhpTypeDeclaration declaration) {
    // '|' tokens close a part, '&' tokens are dropped, and everything else is kept: "A&B|C" splits
    // into [A, B] and [C].
    Collection<Collection<PsiElement>> res = new ArrayList<>();
    Collection<PsiElement> buffer = new ArrayList<>();

    for (PsiElement child = declaration.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_OR)) {
        res.add(new ArrayList<>(buffer));
        buffer.clear();
      }
      else if (!PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_AND)) {
        buffer.add(child);
      }
    }

    if (!buffer.isEmpty()) res.add(buffer);
    return res;
  }

  /**
   * true and false in the same type is an error, with PhpUpdateTypeDeclarationQuickFix putting
   * bool in their place.
   */
  private void checkFalseAndTrueInSameType(PhpTypeDeclaration typeDeclaration, Collection<? extends ClassReference> classReferences) {
    if (ContainerUtil.exists(classReferences, r -> r != null && PhpType.FALSE.equals(r.resolveLocalType().global(r.getProject()))) &&
        ContainerUtil.exists(classReferences, r -> r != null && PhpType.TRUE.equals(r.resolveLocalType().global(r.getProject())))) {
      PhpType newType = typeDeclaration.getGlobalType().filter(PhpType.FALSE).filter(PhpType.TRUE).add(PhpType.BOOLEAN);
      createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("type.contains.both.true.and.false.bool.should.be.used.instead"),
                            new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, newType));
    }
  }

  /**
   * self, parent and static can't be intersected, and neither can primitives. mixed, void and
   * never return true here and are left to the standalone checks.
   */
  private static boolean isTypeCanBePartOfIntersection(@NotNull ClassReference reference) {
    String className = reference.getName();

    if ("parent".equalsIgnoreCase(className) ||
        "self".equalsIgnoreCase(className) ||
        "static".equalsIgnoreCase(className)) {
      return false;
    }

    PhpType localType = reference.resolveLocalType();
    PhpType standaloneTypes = PhpType.or(PhpType.MIXED, PhpType.or(PhpType.VOID, PhpType.NEVER));

    if (PhpType.intersects(standaloneTypes, localType)) {
      return true;
    }

    if (ContainerUtil.exists(localType.getTypes(), typeName -> PhpType.isPrimitiveType(typeName))) {
      return false;
    }

    return true;
  }

  /**
   * Counts the "[]" pairs right after the reference: int[][] gives 2, and int[ gives 0.
   */
  private static int getPluralDimension(ClassReference reference) {
    int res = 0;
    PsiElement sibling = reference;
    while (
      PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chLBRACKET) &&
      PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chRBRACKET)
    ) {
      res++;
    }
    return res;
  }

  /**
   * From the reference to the last bracket token after it, so int[][] is covered whole.
   */
  @NotNull
  private static TextRange getRangeUntilLastBracket(@NotNull ClassReference reference) {
    PsiElement lastBracket = reference;
    PsiElement next;
    while (PhpPsiUtil.isOfType(next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastBracket, true), PhpTokenTypes.tsBRACKETS)) {
      lastBracket = next;
    }
    return TextRange.create(reference.getTextRange().getStartOffset(), lastBracket.getTextRange().getEndOffset());
  }


  /**
   * Fixes for a misplaced void or mixed. There are none when the non-null part has several types
   * but unions aren't supported, or when it is exactly false|void or true|void. Removing the
   * reference is offered when other types remain or when void stands alone outside a return type.
   * Replacing it with null is offered unless the type already allows null or is void.
   */
  private static ModCommandAction @NotNull [] getFixesForIncorrectVoidUsages(PhpTypeDeclaration typeDeclaration, ClassReference reference) {
    List<ModCommandAction> fixes = new ArrayList<>();

    PhpType type = typeDeclaration.getType();
    PhpType nonNullableType = type.filterNull();

    if (nonNullableType.size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject())) {
      return ModCommandAction.EMPTY_ARRAY;
    }

    if (nonNullableType.equals(PhpType.or(PhpType.FALSE, PhpType.VOID)) ||
        nonNullableType.equals(PhpType.or(PhpType.TRUE, PhpType.VOID))) {
      return ModCommandAction.EMPTY_ARRAY;
    }

    if (nonNullableType.size() > 1 || type.equals(PhpType.VOID) && !(typeDeclaration instanceof PhpReturnType)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, null));
    }

    if (!type.isNullable() && !type.equals(PhpType.VOID)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, PhpType.NULL.toString()));
    }

    return fixes.toArray(ModCommandAction.EMPTY_ARRAY);
  }

  /**
   * Duplicates are looked for among references that share a parent, so top-level members and each
   * group's members are checked separately. Then the groups themselves are checked, and finally a
   * group made redundant by another member.
   */
  private void checkDuplicateTypes(PhpTypeDeclaration typeDeclaration) {
    final MultiMap<PsiElement, ClassReference> groupedReferences =
      ContainerUtil.groupBy(typeDeclaration.getClassReferences(), element -> element.getParent());
    for (Map.Entry<PsiElement, Collection<ClassReference>> e : groupedReferences.entrySet()) {
      checkDuplicateTypes(e.getValue());
    }

    final List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration);
    checkDuplicateTypes(groups);
    checkMoreRestrictiveTypes(
      groups,
      ContainerUtil.union(
        PhpTypeDeclarationImpl.getDirectClassReferences(typeDeclaration),
        groups
      )
    );
  }

  /**
   * A group is redundant when another member's types form a strict subset of its own. In "(A&B)|A"
   * the group {A, B} contains {A}, so it is reported with PhpDeleteElementQuickFix covering it and
   * its '|'.
   */
  private void checkMoreRestrictiveTypes(
    List<? extends PsiElement> groups,
    Collection<? extends PsiElement> allTypeDeclarationElements
  ) {
    for (PsiElement group : groups) {
      PhpType type = getIntersectionTypesFlatten(group);
      for (PsiElement another : allTypeDeclarationElements) {
        PhpType anotherType = getIntersectionTypesFlatten(another);

        if (!anotherType.isEmpty() && type.getTypes().size() > anotherType.getTypes().size() &&
            type.getTypes().containsAll(anotherType.getTypes())
        ) {
          createErrorAnnotation(
            holder,
            group,
            PhpBundle.message("type.0.is.redundant.as.it.is.more.restrictive.than.type.1", type.toStringResolved(),
                              anotherType.toStringResolved()),
            new PhpDeleteElementQuickFix(group, PhpTokenTypes.opBIT_OR)
          );
        }
      }
    }
  }

  /**
   * All type names from the part's intersections, flattened into one type.
   */
  @NotNull
  private static PhpType getIntersectionTypesFlatten(PsiElement group) {
    final List<@NlsSafe String> types = ContainerUtil.flatten(PhpTypeDeclarationImpl.getTypeDeclarationPartType(group).getTypesIntersections());
    return PhpType.fromStrings(types);
  }

  /**
   * When a part duplicates one seen before, both are reported and the earlier one leaves the set,
   * so a third copy starts a new pair. Example: int|int|int reports the first two and not the
   * third.
   */
  private void checkDuplicateTypes(Collection<? extends PsiElement> elements) {
    Collection<PsiElement> processedReferences = new HashSet<>();

    for (PsiElement reference : elements) {
      PsiElement duplicatedReference = ContainerUtil.find(processedReferences, r -> isDuplicatedBy(reference, r));
      if (duplicatedReference != null) {
        processedReferences.remove(duplicatedReference);
        registerDuplicatedReference(reference, duplicatedReference);
        registerDuplicatedReference(duplicatedReference, reference);
      }
      else {
        processedReferences.add(reference);
      }
    }
  }

  /**
   * Two parts are duplicates when either one covers the other.
   */
  private static boolean isDuplicatedBy(@NotNull PsiElement reference, @NotNull PsiElement possibleDuplicate) {
    PhpType referenceFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(reference);
    PhpType possibleDuplicateFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(possibleDuplicate);
    return coveredBy(reference.getProject(), referenceFQN, possibleDuplicateFQN) ||
           coveredBy(reference.getProject(), possibleDuplicateFQN, referenceFQN);
  }

  /**
   * Coverage rules: a polymorphic class signature is covered only by object; equal types cover
   * each other. After both are made global, bool covers false and true, object covers a type with
   * a class part, and iterable covers Traversable and array.
   */
  private static boolean coveredBy(@NotNull Project project, PhpType referenceFQN, PhpType possibleDuplicateFQN) {
    if (referenceFQN.getTypes().stream().anyMatch((@NonNls var typeName) -> PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(typeName))) {
      return PhpType.OBJECT.equals(possibleDuplicateFQN);
    }

    if (referenceFQN.equals(possibleDuplicateFQN)) return true;

    referenceFQN = referenceFQN.global(project);
    possibleDuplicateFQN = possibleDuplicateFQN.global(project);

    if (PhpType.BOOLEAN.equals(referenceFQN) &&
        (PhpType.FALSE.equals(possibleDuplicateFQN) || PhpType.TRUE.equals(possibleDuplicateFQN))) {
      return true;
    }
    if (!referenceFQN.filterOut((@NonNls var it) -> PhpType.isPrimitiveType(it)).isEmpty() && PhpType.OBJECT.equals(possibleDuplicateFQN)) {
      return true;
    }

    if (PhpType.ITERABLE.equals(referenceFQN) && (PhpType.TRAVERSABLE.equals(possibleDuplicateFQN) ||
                                                  PhpType.ARRAY.equals(possibleDuplicateFQN))) {
      return true;
    }

    return false;
  }

  /**
   * Error on reference naming its duplicate, with PhpRemoveUnionTypeReference built over both.
   */
  private void registerDuplicatedReference(PsiElement reference, PsiElement duplicatedReference) {
    createErrorAnnotation(holder, reference, PhpBundle.message("is.duplicated.by.0", duplicatedReference.getText()),
                          new PhpRemoveUnionTypeReference(reference, duplicatedReference));
  }

  /**
   * A '?' in a type with several members: for unions, the fixes delete the '?' or replace it with
   * null; for intersections, the error comes without fixes.
   */
  private void registerInvalidNullabilityNotationError(final PsiElement quest,
                                                       final boolean nullReferenceExists,
                                                       boolean isIntersectionType) {
    CommonIntentionAction[] fixes = isIntersectionType ? CommonIntentionAction.EMPTY_ARRAY : getUnionTypeFixes(quest, nullReferenceExists);
    String message = isIntersectionType
                     ? PhpBundle.message("intersection.types.and.the.nullable.type.notation.cannot.be.mixed")
                     : PhpBundle.message("union.types.and.the.nullable.type.notation.cannot.be.mixed");

    createErrorAnnotation(holder, quest, message, fixes);
  }


  /**
   * Deleting the '?' is shown at low priority. Replacing it with a null member is offered only
   * when null isn't already a member.
   */
  @NotNull
  private static CommonIntentionAction @NotNull [] getUnionTypeFixes(PsiElement quest, boolean nullReferenceExists) {
    ModCommandAction deleteQuestionMark = new PhpDeleteElementQuickFix(quest, PhpBundle.message("quick.fix.delete", "?"))
      .withPresentation(presentation -> presentation.withPriority(PriorityAction.Priority.LOW));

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

  /**
   * Return types: ?void is an error, with PhpDeleteElementQuickFix on the '?'. static as a return
   * type outside any class is an error, except in a type code fragment.
   */
  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    super.visitPhpReturnType(returnType);
    for (ClassReference classReference : returnType.getClassReferences()) {
      if (returnType.isNullable() && isVoid(classReference)) {
        createErrorAnnotation(
          holder, returnType, PhpBundle.message("void.type.cannot.be.nullable"),
          new PhpDeleteElementQuickFix(returnType.getFirstChild(), PhpBundle.message("make.non.nullable"))
        );
      }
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
    // isNonPrimitiveType test.
    if ((strict || isComputableCompileTimeDefaultValue) &&
        (PhpType.isNotExtendablePrimitiveType(parameterType) ||
         !ContainerUtil.all(defaultValueType.getTypes(), t -> isNonPrimitiveType(t)))) {
      return isCompatibleStrict(parameterType, defaultValueType);
    }
    // a string default value is never accepted for a numeric parameter
    if (("\\float".equals(parameterType) || "\\int".equals(parameterType)) && PhpType.intersects(PhpType.STRING, defaultValueType)) {
      return false;
    }
    return new PhpType().add(parameterType).isConvertibleFrom(defaultValueType, PhpIndex.getInstance(project));
  }

  public static boolean isComputableCompileTimeDefaultValue(@NotNull PsiElement defaultValue) {
    if (defaultValue == null) {
      $$$reportNull$$$0(126);
    }
    return ContainerUtil.all(PhpPsiUtil.findChildrenNonStrict(defaultValue, PhpExpression.class), it -> isComputableCompileTime(it));
  }

  private static boolean isComputableCompileTime(@NotNull PsiElement defaultValue) {
    if (defaultValue == null) {
      $$$reportNull$$$0(127);
    }
    return
      (!(defaultValue instanceof ConstantReference) || PhpLangUtil.isTrue(defaultValue) || PhpLangUtil.isNull(defaultValue) || PhpLangUtil.isFalse(defaultValue)) &&
      !(defaultValue instanceof ClassConstantReference) &&
      !(defaultValue instanceof NewExpression);
  }

  private static boolean isCompatibleStrict(String parameterType, @NotNull PhpType defaultValueType) {
    if (defaultValueType == null) {
      $$$reportNull$$$0(128);
    }
    if (PhpType.intersects(defaultValueType, PhpType.MIXED)) return true;
    boolean isFloat = "\\float".equals(parameterType);
    // Array and iterable parameters accept a default when any one of its types passes the
    // isArrayType test.
    if (
      (PhpType.isArray(parameterType) || "\\iterable".equals(parameterType)) &&
      ContainerUtil.exists(defaultValueType.getTypes(), t -> isArrayType(t))
    ) {
      return true;
    }
    return PhpType.intersects(isFloat ? PhpType.FLOAT_INT : new PhpType().add(parameterType), defaultValueType);
  }

  private void checkInvalidClassName(@Nullable ClassReference element) {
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
        if (containingClass != null && member instanceof Field && containingClass.isReadonly()) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("cannot.declare.static.properties.in.readonly.class"),
                                new PhpDeleteElementQuickFix(Objects.requireNonNull(FieldImpl.getReadonlyKeyword(containingClass))));
        }
        if (member instanceof PhpPropertyHook) {
          registerModifierErrorOnPropertyHook(node.getPsi(), "static", holder);
        }
      } else if (type == PhpTokenTypes.kwABSTRACT) {
        if (member instanceof Field field) {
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
            // of them meets the isNonAbstractHook condition.
            if (!hooksList.isEmpty() && ContainerUtil.all(hooksList, it -> isNonAbstractHook(it))) {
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
        if (modifierList.hasStatic()) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.property.cannot.be.readonly"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }
        if (member instanceof PhpPropertyHook) {
          registerModifierErrorOnPropertyHook(node.getPsi(), "readonly", holder);
        }
        readonlyMod++;
      } else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        if (isInterface && (PhpTokenTypes.kwPRIVATE == type || PhpTokenTypes.kwPROTECTED == type)
              && !PhpModifierListImpl.isSetOperationModifier(node)) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("access.type.for.interface.member.must.be.omitted"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }

        if (member instanceof PhpPropertyHook) {
          registerModifierErrorOnPropertyHook(node.getPsi(), type.toString(), holder);
        }
        if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(project) && member instanceof Field field &&
            PhpModifierListImpl.isSetOperationModifier(node)) {
          PhpModifier.Access setAccess = modifier.getSetAccess();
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
      if (readonlyKw == null) {
        return;
      }
      String message = PhpBundle.message("php.annotator.hooked.properties.cannot.be.readonly");
      createErrorAnnotation(holder, readonlyKw, message, new PhpDeleteElementQuickFix(readonlyKw));
    }
  }

  private static void checkIfAsymmetricVisibilityPropertyIsVirtualAndReadOrWriteOnly(Field field, PsiElement node, AnnotationHolder holder) {
    PhpModifier modifiers = field.getModifier();
    if (modifiers.getSetAccess() != null && field.isVirtualProperty()) {
      Ref<Boolean> hasSetHook = new Ref<>(ContainerUtil.find(field.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK) != null);
      Ref<Boolean> hasGetHook = new Ref<>(ContainerUtil.find(field.getPropertyHooksList(), PhpPropertyHook.IS_GET_HOOK) != null);
      if (hasGetHook.get() && hasSetHook.get()) {
        return;
      }
      // hooks declared on overridden properties count as well
      PhpClassHierarchyUtils.processSuperFields(field, (superField, superClass, baseClass) ->
        noteSuperFieldHooks(hasSetHook, hasGetHook, superField, superClass, baseClass));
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
      if (!(element instanceof PhpClass)) continue;
      if (((PhpClass)element).isInterface() != expectingInterfaces) {
        createErrorAnnotation(
          holder, classRef, PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"),
          new PhpExchangeExtendsImplementsQuickFix(clazz, classRef)
        );
      }
    }
  }





  private void checkCorrectReturnGeneratorType(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    final PsiElement returnType = function.getTypeDeclaration();
    if (returnType == null || returnType.getTextLength() == 0) return;

    final PhpType declaredType = function.getDeclaredType().global(function.getProject());
    if (!PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) &&
        !PhpInconsistentReturnPointsInspection.isProbablyGenerator(declaredType)) {
      final String type = declaredType.toStringRelativized(function.getNamespaceName());
      createErrorAnnotation(holder, returnType, PhpBundle.message(
        "inspection.message.generators.may.only.declare.return.type.generator.iterator.or.traversable.or.iterable.permitted", type));
    }
  }

  public static boolean allowedPlaceForStrictTypesDeclareStatement(PsiElement place) {
    PsiElement phpOpeningTag = place.getParent().getFirstChild();
    if (isShebang(phpOpeningTag)) {
      phpOpeningTag = phpOpeningTag.getNextSibling();
    }
    final PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
    return PhpPsiUtil.isOfType(phpOpeningTag, PhpTokenTypes.PHP_OPENING_TAG) && place == declare;
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    if (element instanceof PhpDocComment) {
      PhpClass clazz = ObjectUtils.tryCast(((PhpDocComment)element).getOwner(), PhpClass.class);
      if (clazz == null) return;

      markDuplicateMethods(clazz, true);
      markDuplicateFields(clazz, true);
    }
  }

  private void markDuplicateMethods(final PhpClass clazz, final boolean docMethods) {
    final var dynamicMethodNames = new HashSet<String>();
    final var staticMethodNames = new HashSet<String>();
    final var dynamicDocMethodNames = new HashMap<String, Set<String>>();
    final var staticDocMethodNames = new HashMap<String, Set<String>>();
    PhpClassHierarchyUtils.processMethods(clazz, clazz, (m, subClass, baseClass) -> {
      final Method clazzMethod = m;
      final String name = StringUtil.toLowerCase(clazzMethod.getName());
      if (!StringUtil.isEmpty(name)) {
        Collection<String> methods = clazzMethod.isStatic() ? staticMethodNames : dynamicMethodNames;
        Map<String, Set<String>> phpDocMethods = clazzMethod.isStatic() ? staticDocMethodNames : dynamicDocMethodNames;

        final Collection<String> alreadyProcessedDocMethodsToCheck;

        alreadyProcessedDocMethodsToCheck = getAlreadyProcessedDocMethodsToCheck(clazzMethod,
                                                                                 docMethods,
                                                                                 dynamicDocMethodNames,
                                                                                 staticDocMethodNames);

        // a doc method is checked against methods of the same kind and its own tag, a real method against every name seen so far
        final Collection<String> alreadyProcessedMethodsToCheck;
        if (docMethods && (clazzMethod instanceof PhpDocMethod)) {
          alreadyProcessedMethodsToCheck = ContainerUtil.union(methods, alreadyProcessedDocMethodsToCheck);
        }
        else {
          alreadyProcessedMethodsToCheck =
            ContainerUtil.union(ContainerUtil.union(staticMethodNames, dynamicMethodNames), alreadyProcessedDocMethodsToCheck);
        }

        if (docMethods == (clazzMethod instanceof PhpDocMethod) &&
            alreadyProcessedMethodsToCheck.contains(name)) {
          createErrorAnnotation(holder, clazzMethod.getNameIdentifier(), PhpBundle.message("method.with.same.name.already.defined.in.this.class"));
        }

        if (docMethods && clazzMethod instanceof PhpDocMethod docMethod) {
          
          final PhpDocTag tag = (PhpDocTag)PhpPsiUtil.getParentByCondition(docMethod, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
          
          if (tag == null) return true;
          
          phpDocMethods.computeIfAbsent(tag.getName(), k -> new HashSet<>());
          phpDocMethods.get(tag.getName()).add(name);
        }
        else {
          methods.add(name);
        }
      }

      return true;
    }, true, false);
  }

  private static @Unmodifiable Collection<String> getAlreadyProcessedDocMethodsToCheck(@NotNull Method method,
                                                                                       boolean docMethods,
                                                                                       Map<String, Set<String>> dynamicDocMethods,
                                                                                       Map<String, Set<String>> staticDocMethods) {
    final Collection<String> alreadyProcessedDocMethodsToCheck;
    if (docMethods && (method instanceof PhpDocMethod)) {
      final PhpDocTag tag = (PhpDocTag)PhpPsiUtil.getParentByCondition(method, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);

      if (tag == null) return Collections.emptyList();

      if (method.isStatic()) {
        alreadyProcessedDocMethodsToCheck = staticDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
      else {
        alreadyProcessedDocMethodsToCheck = dynamicDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
    }
    else {
      alreadyProcessedDocMethodsToCheck = ContainerUtil.union(staticDocMethods.values().stream().flatMap(StreamEx::of).toList(),
                                                              dynamicDocMethods.values().stream().flatMap(StreamEx::of).toList());
    }
    return alreadyProcessedDocMethodsToCheck;
  }

  public static boolean isShebang(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML)) {
      PsiFile phpFile = element.getContainingFile();
      if (phpFile != null) {
        PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
        if (htmlFile != null) {
          element = htmlFile.findElementAt(element.getTextOffset());
        }
      }
    }
    if (PhpPsiUtil.isOfType(element, XmlTokenType.XML_DATA_CHARACTERS) && element.getText().startsWith("#!")) {
      PsiElement next = element.getNextSibling();
      while (next instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(next, XmlTokenType.XML_DATA_CHARACTERS)) {
        if (next instanceof PsiWhiteSpace) {
          final String text = next.getText();
          int lineBreakPos = text.indexOf('\n');
          if (lineBreakPos != -1) {
            if (lineBreakPos == text.length() - 1) {
              next = next.getNextSibling();
            }
            break;
          }
        }
        next = next.getNextSibling();
      }
      if (next == null) {
        next = element.getParent().getNextSibling();
      }
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.PHP_OUTER_TYPE)) {
        return true;
      }
    }
    return false;
  }

  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) {
      return;
    }
    @NlsSafe String name = textAttributeKey.getExternalName();
    (isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(HighlightSeverity.INFORMATION))
        .range(node.getTextRange())
        .textAttributes(textAttributeKey)
        .create();
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);

    checkMatchArgumentIsHandled(matchExpression);
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    PhpExpression enumCaseExpression = enumCase.getExpression();
    if (enumCaseExpression != null) {
      if (!PhpCodeValidationUtil.checkStaticAllowedExpression(enumCaseExpression, ALLOWED_ENUM_CASES_EXPRESSIONS)) {
        createErrorAnnotation(holder, enumCaseExpression, PhpBundle.message("enum.case.value.must.be.constant"));
      }
      else {
        if (!PhpLanguageLevel.current(enumCase.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
          highlightEnumCaseReferences(enumCaseExpression);
        }

        PhpType expressionType = enumCaseExpression.getGlobalType();
        if (!isExpressionTypeIsSuitableForBackedEnum(expressionType)) {
          createErrorAnnotation(holder, enumCaseExpression, PhpBundle.message("enum.backing.type.must.be.int.or.string.0.given", expressionType));
        }
      }
    }

    PhpSplitIdentifiersToEnumCasesQuickFix fix = new PhpSplitIdentifiersToEnumCasesQuickFix(enumCase);
    processRedundantEnumCaseNameIdentifiers(enumCase, identifier -> createErrorAnnotation(holder, identifier,
                                                                                          PhpBundle.message(
                                                                                            "multiple.enum.identifiers.should.be.stated.in.different.cases"),
                                                                                          fix));
  }

  private void highlightEnumCaseReferences(PhpExpression enumCaseExpression) {
    for (ClassConstantReference reference : PhpPsiUtil.findChildrenNonStrict(enumCaseExpression, ClassConstantReference.class)) {
      Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);
      if (!resolvedMembers.isEmpty() &&
          ContainerUtil.all(resolvedMembers, PhpEnumCase.class::isInstance)) {
        createErrorAnnotation(holder, reference, PhpBundle.message("enum.value.cannot.referer.to.enum.cases"));
      }
    }
  }

  private static void processRedundantEnumCaseNameIdentifiers(PhpEnumCase enumCase, Consumer<? super PsiElement> consumer) {
    PsiElement identifier = enumCase.getNameIdentifier();
    while (identifier != null && (identifier = PhpPsiUtil.getNextSiblingByCondition(identifier,
                                                                                    e -> PhpPsiUtil.isOfType(e,
                                                                                                             PhpTokenTypes.IDENTIFIER)))
                                 != null) {
      consumer.accept(identifier);
    }
  }

  private void checkMatchArgumentIsHandled(@NotNull PhpMatchExpression matchExpression) {
    PhpExpression argument = matchExpression.getArgument();
    if (argument == null || matchExpression.getDefaultMatchArm() != null) return;

    Project project = matchExpression.getProject();

    final PhpType argumentType = argument.getGlobalType();
    if (argumentType.isEmpty() || PhpType.intersects(argumentType, PhpType.MIXED) || argumentType.hasUnknown()) {
      return;
    }

    PhpType cumulativeConditionsType = new PhpType();
    for (PhpExpression condition : PhpMatchExpressionImpl.getAllConditions(matchExpression)) {
      cumulativeConditionsType.add(condition.getType());
    }

    if (!PhpStrictTypeCheckingInspection.isTypeCompatible(argumentType, cumulativeConditionsType.global(project))) {
      createErrorAnnotation(holder, argument, PhpBundle.message("annotator.unhandled.match.argument"),
                            new PhpAddDefaultMatchArmQuickFix(argument));
    }
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    for (PsiElement parameter : attribute.getParameters()) {
      if (!PhpCodeValidationUtil.isAllowedAsConstantValue(parameter) && !PhpPsiUtil.isArgumentUnpacking(parameter)) {
        createErrorAnnotation(holder, parameter, PhpBundle.message("constant.expression.contains.invalid.operations"));
      }
    }
  }

  @Override
  public void visitPhpGlobal(Global globalStatement) {
    PhpLanguageLevel languageLevel = PhpProjectConfigurationFacade.getInstance(globalStatement.getProject()).getLanguageLevel();
    if (languageLevel.isAtLeast(PhpLanguageLevel.PHP710)) {
      Variable thisVariable =
        ContainerUtil.find(globalStatement.getVariables(), variable -> "this".equalsIgnoreCase(variable.getName()));
      if (thisVariable != null) {
        createErrorAnnotation(holder, thisVariable, PhpBundle.message("global.this.is.deprecated"));
      }
    }
  }

  private static void removeBrackets(@NotNull ClassReference classReference) {
    PsiElement sibling;
    while (PhpPsiUtil.isOfType(sibling = classReference.getNextSibling(), PhpTokenTypes.tsBRACKETS)) {
      sibling.delete();
    }
  }

  private static void replaceMultiAssignmentElement(@NotNull Project project,
                                                    @NotNull PsiElement element,
                                                    PsiElement lParen,
                                                    PsiElement rParen,
                                                    String format) {
    if (lParen == null || rParen == null) {
      return;
    }
    String elementsText = element.getText().substring(lParen.getTextRangeInParent().getEndOffset(),
                                                      rParen.getTextRangeInParent().getStartOffset());
    String arrayText = String.format(format, elementsText);
    MultiassignmentExpression multiAssignment = PhpPsiElementFactory.createPhpPsiFromText(project, MultiassignmentExpression.class,
                                                                                          String.format("list(%s) = $a;", arrayText));
    element.replace(multiAssignment.getFirstPsiChild());
  }


  private static boolean matchesDefaultValue(PsiElement defaultValue, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher matcher) {
    return matcher.matches(defaultValue);
  }

  private static boolean enumInterfaceMethodFilter(final Ref<Boolean> overriddenFromEnumInterface, Method m, PhpClass subClass, PhpClass superClass) {
    final PhpClass containingClass = m.getContainingClass();
    if(containingClass != null && ("\\UnitEnum".equals(containingClass.getFQN()) || "\\BackedEnum".equals(containingClass.getFQN()))) {
      overriddenFromEnumInterface.set(true);
      return false;
    }
    return true;
  }

  private static boolean nonConstantPropertyFilter(final Ref<Boolean> res, Field f, PhpClass subClass, PhpClass superClass) {
    if (!f.isConstant()) {
      res.set(true);
      return false;
    }
    return true;
  }

  private static boolean commonSuperFilterWithMethod(PhpClass clazz, final Set<PhpClass> superClasses, String methodName, boolean[] commonSuper, PhpClass clazz2) {
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", clazz2.getFQN())) return true;

    if (PhpClassHierarchyUtils.classesEqual(clazz, clazz2) ||
        (superClasses.contains(clazz2) && clazz2.findOwnMethodByName(methodName) != null)) {
      commonSuper[0] = true;
    }
    return !commonSuper[0];
  }

  
  private static boolean commonSuperFilter(PhpClass clazz, boolean[] commonSuper, Set<PhpClass> superClasses, PhpClass clazz2) {
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", clazz2.getFQN())) return true;

    if (PhpClassHierarchyUtils.classesEqual(clazz, clazz2)) commonSuper[0] = true;
    superClasses.add(clazz2);
    return !commonSuper[0];
  }

  
  private static boolean isSuperClassOfUsage(PhpClass clazz, PhpClass clazz2) {
    return PhpClassHierarchyUtils.isSuperClass(clazz, clazz2, true);
  }

  private static boolean isNotMockeryMember(PhpClassMember member) {
    return !PhpMockeryTypeInferenceUtil.isMockeryNamespace(member.getFQN());
  }

  private static boolean hasMagicForClass(PhpBaseMemberReference reference, PhpClassMember resolvedMember, PhpExpression classReference, String magic, PhpClass c) {
    return hasMagic(reference, resolvedMember, classReference, c, magic);
  }

  private static boolean isSameMethod(Method method, final Ref<Boolean> res, Method m, PhpClass subClass, PhpClass baseClass) {
    if (m == method) {
      res.set(true);
      return false;
    }
    return true;
  }

  private static boolean isAvailableAbstractCall(PhpExpression classReference, Method containingMethod, PsiElement r) {
    return isAvailableForCallAbstractMethodInsideHierarchy((ClassReference) classReference, r, containingMethod);
  }

  private static boolean isReferencedToContainingClass(String containingClassFQN, String t) {
    return isReferencedToCurrentClass(t, containingClassFQN);
  }

  private static boolean isRenamableFakeField(Field field) {
    return field instanceof PhpClassImpl.MyRenamableFakePsiElement;
  }

  private static boolean isPhpDocProperty(Field field) {
    return field instanceof PhpDocProperty;
  }

  private static boolean isNonReferenceExpression(PsiElement condition) {
    return condition instanceof PhpExpression && !(condition instanceof ClassReference);
  }

  private static ModCommandAction unwrapFix(QuickFix qf) {
    return ModCommandService.getInstance().unwrap((LocalQuickFix) qf);
  }

  private static boolean hasIncompatibleOptionalArgument(PsiFile containingFile, List<PsiElement> callParams, com.jetbrains.php.lang.psi.elements.Function function) {
    return hasOptionalArgumentWithIncompatibleDefaultType((PhpFile) containingFile, function, callParams);
  }

  private static boolean hasNameIdentifier(PsiElement parameter) {
    return ParameterListImpl.getNameIdentifier(parameter) != null;
  }

  // The value's grandparent is the array hash element when the entry has an explicit key
  private static boolean isKeyedEntryValue(PhpPsiElement value) {
    return value.getParent().getParent() instanceof ArrayHashElement;
  }

  private static class PhpResolvedElementAccessDescriptor {
    static final PhpResolvedElementAccessDescriptor PUBLIC =
      new PhpResolvedElementAccessDescriptor(PhpModifier.Access.PUBLIC, PhpModifier.Access.PUBLIC, null);
    @NotNull
    private final PhpModifier.Access myResolvedElementAccess;
    @NotNull
    private final PhpModifier.Access myAccessibleInContextAccess;
    @Nullable
    private final String myResolvedClassMagicMethodName;

    private PhpResolvedElementAccessDescriptor(PhpModifier.@NotNull Access resolvedElementAccess,
                                               PhpModifier.@NotNull Access accessibleInContextAccess,
                                               @Nullable String resolvedClassMagicMethodName) {
      myResolvedElementAccess = resolvedElementAccess;
      myAccessibleInContextAccess = accessibleInContextAccess;
      myResolvedClassMagicMethodName = resolvedClassMagicMethodName;
    }
  }


  public static class PhpReplaceNullableNotationWithNullAsPartOfUnionType extends PsiUpdateModCommandAction<PsiElement> {

    protected PhpReplaceNullableNotationWithNullAsPartOfUnionType(PsiElement quest) {
      super(quest);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclarationImpl typeDeclaration = ObjectUtils.tryCast(element.getParent(), PhpTypeDeclarationImpl.class);
      if (typeDeclaration == null || typeDeclaration.findNullReference() != null) {
        return;
      }

      replaceNullableNotationWithNullReference(typeDeclaration, element);
    }

    public static void replaceNullableNotationWithNullReference(@NotNull PhpTypeDeclarationImpl typeDeclaration,
                                                                @NotNull PsiElement nullableNotation) {
      typeDeclaration.addTypeReference("null");
      nullableNotation.delete();
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }
  }

  static final class PhpRemoveUnionTypeReference extends LocalQuickFixAndIntentionActionOnPsiElement {

    private PhpRemoveUnionTypeReference(@Nullable PsiElement startElement, @Nullable PsiElement endElement) {
      super(startElement, endElement);
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    public static void removeClassReference(PsiElement e) {
      if (PhpQuickFixBase.ensureFileWritableInQuickFix(e.getProject(), e.getContainingFile().getVirtualFile())) {
        doRemoveClassReference(e);
      }
    }

    private static void doRemoveClassReference(PsiElement e) {
      PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getParentOfClass(e, PhpTypeDeclaration.class);
      List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration);
      PsiElement group = ContainerUtil.find(groups, g -> PsiTreeUtil.isAncestor(g, e, true));

      // the '&' or '|' next to the reference is removed together with it
      IElementType sibling = StreamEx.of(
        PhpPsiUtil.getPrevSiblingIgnoreWhitespace(e, true),
        PhpPsiUtil.getNextSiblingIgnoreWhitespace(e, true))
        .map(PsiUtilCore::getElementType)
        .findFirst(t -> PhpTokenTypes.opBIT_AND.equals(t) || PhpTokenTypes.opBIT_OR.equals(t))
        .orElse(null);

      PhpCodeEditUtil.removeStatementWithDelivery(e, sibling);

      if (typeDeclaration == null) return;

      if (PhpTypeDeclarationImpl.getDirectClassReferences(group).size() == 1) {
        PhpUnwrapClassReferenceQuickFix.unwrapGroup(group);
      }

      if (PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration).size() == 1
          && PhpTypeDeclarationImpl.getDirectClassReferences(typeDeclaration).isEmpty()) {
        PhpUnwrapClassReferenceGroupQuickFix.unwrapTypeDeclarationWithSingleGroup(typeDeclaration);
      }
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      if (editor == null || startElement.textMatches(endElement) || ApplicationManager.getApplication().isUnitTestMode()) {
        WriteAction.run(() -> removeClassReference(startElement));
        return;
      }

      // the references differ in text, so let the user choose which one to remove
      ScopeHighlighter highlighter = new ScopeHighlighter(editor);
      PsiTargetNavigator<PsiElement> navigator = new PsiTargetNavigator<>(Arrays.asList(startElement, endElement))
        .presentationProvider(e -> TargetPresentation.builder(PhpBundle.message("php.remove.doc.tag.quick.fix.family.name",e.getText())).presentation())
        .builderConsumer(builder -> builder
          .setResizable(false)
          .setRequestFocus(true)
          .setItemChosenCallback(item -> {
            PsiElement element = item.dereference();
            if (element == null) return;
            CommandProcessor.getInstance().executeCommand(
              project,
              () -> WriteAction.run(() -> removeClassReference(element)),
              element.getText(),
              null);
          })
          .setItemSelectedCallback(item -> {
            if (item == null) return;
            highlighter.dropHighlight();
            PsiElement element = item.dereference();
            if (element == null) return;
            highlighter.highlight(element, Collections.singletonList(element));
          }));

      JBPopup popup = navigator.createPopup(project, PhpBundle.message("popup.title.select.reference.to.remove"));
      popup.addListener(new JBPopupListener() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          highlighter.dropHighlight();
        }
      });
      popup.showInBestPositionFor(editor);
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      PsiElement start = getStartElement();
      PsiElement startCopy = PsiTreeUtil.findSameElementInCopy(start, file);
      doRemoveClassReference(startCopy);
      return IntentionPreviewInfo.DIFF;
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }
  }

  protected static class PhpRemoveBracketsFix extends PsiUpdateModCommandAction<PsiElement> {

    protected PhpRemoveBracketsFix() {
      super(PsiElement.class);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.name.remove.brackets");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement elementAt, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclarationOwner<?> owner = PhpPsiUtil.getParentOfClass(elementAt, PhpTypeDeclarationOwner.class);
      PhpTypeDeclaration declaration = owner != null ? owner.getTypeDeclaration() : null;
      if (declaration == null) return;

      ClassReference reference = ContainerUtil.find(
        declaration.getClassReferences(),
        r -> getRangeUntilLastBracket(r).containsOffset(context.offset())
      );
      if (reference == null) return;

      removeBrackets(reference);
    }
  }

  private static class PhpUpdateTypeFix extends PsiUpdateModCommandAction<PsiElement> {

    private PhpUpdateTypeFix() {
      super(PsiElement.class);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.name.replace.brackets.with.types");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement elementAt, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclarationOwner<?> owner = PhpPsiUtil.getParentOfClass(elementAt, PhpTypeDeclarationOwner.class);
      PhpTypeDeclaration declaration = owner != null ? owner.getTypeDeclaration() : null;
      assert declaration != null;

      Object2IntMap<PhpType> unpluralisedTypes = new Object2IntOpenHashMap<>();
      for (ClassReference reference : declaration.getClassReferences()) {
        int dimension = getPluralDimension(reference);
        if (dimension > 0) {
          removeBrackets(reference);
          unpluralisedTypes.put(reference.resolveLocalType().global(context.project()), dimension);
        }
      }

      PhpType[] newType = {new PhpType().add(declaration.getGlobalType())};
      for (var entry : unpluralisedTypes.object2IntEntrySet()) {
        newType[0] = newType[0].filter(entry.getKey()).add(entry.getKey().pluralise(entry.getIntValue()));
      }
      declaration.update(newType[0]);
    }
  }


  private static class PhpSplitIdentifiersToEnumCasesQuickFix extends PsiUpdateModCommandAction<PhpEnumCase> {
    private PhpSplitIdentifiersToEnumCasesQuickFix(@NotNull PhpEnumCase enumCase) {
      super(enumCase);
    }

    @Override
    protected void invoke(@NotNull ActionContext context,
                          @NotNull PhpEnumCase enumCase,
                          @NotNull ModPsiUpdater updater) {
      PhpClass containingClass = enumCase.getContainingClass();
      if (containingClass == null) return;

      Collection<String> alreadyTakenEnumCases =
        new HashSet<>(ContainerUtil.map2Set(containingClass.getEnumCases(), enumCaseElement -> enumCaseElement.getName()));
      final List<PsiElement> identifiersToDelete = new ArrayList<>();
      final Collection<PhpEnumCase> enumCasesNamesToInsert = new ArrayList<>();

      processRedundantEnumCaseNameIdentifiers(enumCase, identifier -> {
        identifiersToDelete.add(identifier);
        if (alreadyTakenEnumCases.add(identifier.getText())) {
          PsiElement defaultValue = getNextDefaultValue(identifier);
          PhpEnumCase enumCaseToInsert = PhpPsiElementFactory.createEnumCase(context.project(), identifier.getText(), defaultValue != null ? defaultValue.getText() : null);
          enumCasesNamesToInsert.add(enumCaseToInsert);
        }
      });

      insertNewCases(enumCase, containingClass, enumCasesNamesToInsert);
      deleteRedundantIdentifiers(enumCase, identifiersToDelete);
    }

    @Nullable
    private static PsiElement getNextDefaultValue(PsiElement identifier) {
      PsiElement assignment = PhpPsiUtil.getNextSiblingIgnoreWhitespace(identifier, true);
      return PhpPsiUtil.isOfType(assignment, PhpTokenTypes.opASGN) ?
             ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(assignment, true), PhpExpression.class) : null;
    }

    // Deletes the extra identifiers, starting at the comma before the first one
    private static void deleteRedundantIdentifiers(@NotNull PsiElement enumCase, List<PsiElement> identifiersToDelete) {
      if (!identifiersToDelete.isEmpty()) {
        @NotNull PsiElement first = ContainerUtil.getFirstItem(identifiersToDelete);
        @Nullable PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(first, true);
        if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opCOMMA)) first = prev;
        @Nullable PsiElement last = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(enumCase.getLastChild(), true);
        enumCase.deleteChildRange(first, last);
      }
    }

    private static void insertNewCases(@NotNull PsiElement enumCase, PhpClass containingClass, Collection<PhpEnumCase> enumCasesToInsert) {
      PsiElement anchor = enumCase;
      for (PhpEnumCase caseToInsert : enumCasesToInsert) {
        anchor = containingClass.addAfter(caseToInsert, anchor);
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.split.into.multiple.enum.cases");
    }
  }

  private static class PhpInitializePropertyInConstructorQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    protected PhpInitializePropertyInConstructorQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    protected void invoke(@NotNull final ActionContext context, @NotNull final PsiElement defaultValue, @NotNull ModPsiUpdater updater) {
      final Field field = PhpPsiUtil.getParentOfClass(defaultValue, Field.class);
      assert field != null;
      final PhpClass clazz = field.getContainingClass();
      assert clazz != null;
      final Method constructor = PhpIntroduceFieldHandler.getOrCreateConstructor(clazz);

      final Statement initStatement = PhpIntroduceFieldHandler
        .getFieldInitialization(context.project(), field.getName(), false, defaultValue.getText());

      final GroupStatement methodBlock = PsiTreeUtil.getChildOfType(constructor, GroupStatement.class);
      assert methodBlock != null;
      if (methodBlock.getChildren().length == 0) {
        methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
      }
      else {
        methodBlock.addBefore(initStatement, methodBlock.getLastChild());
      }

      field.replace(PhpUnusedFieldDefaultValueInspection.PhpRemoveFieldDefaultValueQuickFix.createFieldWithoutDefaultValue(context.project(), field));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.initialize.property.in.constructor");
    }
  }

  private static class PhpAddPropertyHooksQuickFix extends PsiUpdateModCommandAction<Field> {

    protected PhpAddPropertyHooksQuickFix(@NotNull Field element) {
      super(element);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Field element, @NotNull ModPsiUpdater updater) {
      PsiElement propertyHooks = PhpPsiElementFactory.createPropertyHooks(element.getProject(), "get; set;");
      if (propertyHooks == null) return;
      PsiElement semicolon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
      if (PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON)) {
        semicolon.delete();
      }
      element.addAfter(propertyHooks, element.getLastChild());
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.quick.fix.add.property.hooks");
    }
  }

  private static class PhpAppendFieldDeclaredTypeToHookParameterTypeQuickFix extends PsiUpdateModCommandAction<Parameter> {
    private final PhpType myTypeToAdd;
    private final String myNewParameterPresentation;

    protected PhpAppendFieldDeclaredTypeToHookParameterTypeQuickFix(@NotNull Parameter element,
                                                                    PhpType typeToAdd,
                                                                    PhpType fieldType) {
      super(element);
      myTypeToAdd = typeToAdd.filterOut(type -> fieldType.getTypes().contains(type));
      myNewParameterPresentation = fieldType.add(myTypeToAdd).toString();
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull Parameter element, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclaration typeDeclaration = element.getTypeDeclaration();
      if (typeDeclaration == null) {
        Parameter newParameter = PhpPsiElementFactory.createComplexParameter(element.getProject(), myTypeToAdd + " $" + element.getName());
        element.replace(newParameter);
      }
      else {
        PhpHierarchyChecksInspection.PhpAppendNonCompatibleClassReferencesToParameterQuickFix
          .appendNonCompatibleClassReferencesToParameter(element, myTypeToAdd);
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("php.quick.fix.change.append.field.declared.type", myNewParameterPresentation);
    }
  }

  private static class PhpSwitchLanguageLevelModCommandAction implements ModCommandAction {
    private final PhpLanguageLevel myLevel;
    private final Project myProject;

    protected PhpSwitchLanguageLevelModCommandAction(@NotNull Project project, @NotNull PhpLanguageLevel level) {
      myLevel = level;
      myProject = project;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpSwitchLanguageLevelQuickFix.getInstance(myLevel).getFamilyName();
    }

    @Override
    public @Nullable Presentation getPresentation(@NotNull ActionContext context) {
      return Presentation.of(getFamilyName());
    }

    @Override
    public @NotNull ModCommand perform(@NotNull ActionContext context) {
      // The language level is changed outside of the mod command, which itself does nothing
      ApplicationManager.getApplication().invokeLater(() -> {
        PhpProjectConfigurationFacade.getInstance(myProject).setLanguageLevel(myLevel);
      });
      return ModCommand.nop();
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull ActionContext context) {
      return ((PhpSwitchLanguageLevelQuickFix)PhpSwitchLanguageLevelQuickFix.getInstance(myLevel)).generatePreview();
    }
  }

  /** Renames an unsupported declare directive to one of those the project's language level supports. */
  static final class PhpChangeToSupportDirectiveQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    private final String myDirective;

    private PhpChangeToSupportDirectiveQuickFix(@NotNull PsiElement directiveName, @NotNull String directive) {
      super(directiveName);
      myDirective = directive;
    }

    /** One fix for each supported directive. */
    static CommonIntentionAction @NotNull [] getFixes(@NotNull PsiElement directiveName) {
      return ContainerUtil.map2Array(PhpKeywordsCompletionContributor.getSupportedDeclareDirectives(directiveName.getProject()),
                                     CommonIntentionAction.class, directive -> new PhpChangeToSupportDirectiveQuickFix(directiveName, directive));
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myDirective);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement directiveName, @NotNull ModPsiUpdater updater) {
      PsiElement name = PhpPsiElementFactory.createFromText(context.project(), PhpTokenTypes.IDENTIFIER, "declare(" + myDirective + "=1);");
      if (name != null) directiveName.replace(name);
    }
  }

  /** Goes on (true) past a super method that declares no return type or one that takes null; stops at one that does not. */
  private static boolean hasNullableOrNoReturnType(Method superMethod, PhpClass subClass, PhpClass baseClass) {
    PhpReturnType returnType = superMethod.getReturnType();
    return returnType == null || returnType.getType().isNullable() || PhpType.intersects(returnType.getType(), PhpType.MIXED);
  }

  /** A class type among the default's types is left to convertibility; a primitive one is compared strictly. */
  private static boolean isNonPrimitiveType(String type) {
    return !PhpType.isPrimitiveType(type);
  }

  /** An array or iterable parameter takes a default that is an array. */
  private static boolean isArrayType(String type) {
    return PhpType.isArray(type);
  }

  /** A hook with a body (not an abstract "get;" or "set;"). */
  private static boolean isNonAbstractHook(PhpPropertyHook hook) {
    return !hook.isAbstract();
  }

  /** Notes the set and get hooks of an overridden property; the walk goes on until both are found. */
  private static boolean noteSuperFieldHooks(Ref<Boolean> hasSetHook, Ref<Boolean> hasGetHook,
                                             Field superField, PhpClass superClass, PhpClass baseClass) {
    if (ContainerUtil.exists(superField.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK)) hasSetHook.set(true);
    if (ContainerUtil.exists(superField.getPropertyHooksList(), PhpPropertyHook.IS_GET_HOOK)) hasGetHook.set(true);
    return !(hasSetHook.get() && hasGetHook.get());
  }

  /** The failed @NotNull check numbered [index]: a null where none is allowed. */
  private static void $$$reportNull$$$0(int index) {
    throw new IllegalStateException("@NotNull check " + index + " in PhpAnnotatorVisitor failed: the value is null");
  }

  /**
   * Makes a pure enum a backed one of the type its case values have: "enum A" becomes "enum A: int" (or ": string").
   */
  public static class PhpAddEnumBackedTypeQuickFix extends PsiUpdateModCommandAction<PhpClass> {
    private final String myTypeName;

    public PhpAddEnumBackedTypeQuickFix(@NotNull PhpClass enumClass, @NotNull PhpType caseType) {
      super(enumClass);
      myTypeName = typeName(caseType);
    }

    private static String typeName(@NotNull PhpType caseType) {
      return PhpType.intersects(caseType, PhpType.INT) ? "int" : "string";
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", "enum: " + myTypeName);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpClass enumClass, @NotNull ModPsiUpdater updater) {
      insertBackedType(context.project(), enumClass, myTypeName);
    }

    /** Gives the enum the backed type of the case values' type (int, else string); a null type leaves it pure. */
    public static void insertBackedType(@NotNull Project project, @NotNull PhpClass enumClass, @Nullable PhpType caseType) {
      if (caseType != null) insertBackedType(project, enumClass, typeName(caseType));
    }

    private static void insertBackedType(@NotNull Project project, @NotNull PhpClass enumClass, @NotNull String typeName) {
      PsiElement name = enumClass.getNameIdentifier();
      PhpClass sample = PhpPsiElementFactory.createPhpPsiFromText(project, PhpClass.class, "enum A: " + typeName + " {}");
      PsiElement declaration = sample instanceof PhpClassImpl phpClass ? phpClass.getTypeDeclaration() : null;
      PsiElement colon = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(declaration, true);
      // the sample's ": int" (colon, white space and type) goes right after the enum's name
      if (name != null && declaration != null && PhpPsiUtil.isOfType(colon, PhpTokenTypes.opCOLON)) {
        enumClass.addRangeAfter(colon, declaration, name);
      }
    }
  }

  /**
   * Adds a default arm to a match whose arms do not cover every value of its argument, so an unhandled value no longer
   * throws UnhandledMatchError: "default => null" after the last arm, with the comma before it.
   */
  public static class PhpAddDefaultMatchArmQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    public PhpAddDefaultMatchArmQuickFix(@NotNull PsiElement matchArgument) {
      super(matchArgument);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", "default => null");
    }

    @Override
    protected void invoke(@NotNull com.intellij.modcommand.ActionContext context, @NotNull PsiElement argument,
                          @NotNull com.intellij.modcommand.ModPsiUpdater updater) {
      com.jetbrains.php.lang.psi.elements.PhpMatchExpression match =
        PhpPsiUtil.getParentOfClass(argument, com.jetbrains.php.lang.psi.elements.PhpMatchExpression.class);
      PsiElement closingBrace = match == null ? null : PhpPsiUtil.getChildOfType(match, PhpTokenTypes.chRBRACE);
      if (closingBrace == null) return;
      PsiElement last = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(closingBrace, true);
      if (last != null && !PhpPsiUtil.isOfType(last, PhpTokenTypes.opCOMMA) && !PhpPsiUtil.isOfType(last, PhpTokenTypes.chLBRACE)) {
        match.addAfter(PhpPsiElementFactory.createComma(context.project()), last);
      }
      match.addBefore(PhpPsiElementFactory.createMatchArm(context.project(), "default", "null"), closingBrace);
    }
  }
}
