/*
 * Registers PHP code-completion providers, each bound to a PSI pattern around the caret, and
 * supplies the static helpers they share to offer classes, functions, constants, variables,
 * members, PhpDoc tags and expected argument values. The constructor calls extend for every
 * pattern. At completion time the platform runs each provider whose pattern matches the caret
 * leaf, after fillCompletionVariants has wrapped the result set with PHP sorting. Most providers
 * first check shared guards such as isList, isGlobal and isForeachKeyOrValue so they stay out of
 * places where an expression cannot stand. Index-backed loops count items against
 * PhpCompletionUtil.getLimit and call handleOverflow when the count runs out, and several
 * providers call stopHere on the first invocation while advertising that a second invocation shows
 * more. Static state is the fixed tag and type arrays plus the predefined-function set filled from
 * a resource when the class loads.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.text.LineReader;
import com.jetbrains.php.completion.insert.PhpCastTypeInsertHandler;
import com.jetbrains.php.completion.insert.PhpTypeReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.patterns.StandardPatterns;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLangTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.PlatformPatterns.virtualFile;
import static com.intellij.patterns.StandardPatterns.or;
import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.CollectionPattern;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpUndefinedMethodInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.refactoring.rename.NameSuggestionProvider;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import one.util.streamex.StreamEx;
import static com.jetbrains.php.lang.PhpLangUtil.equalsClassNames;
import static com.jetbrains.php.lang.PhpLangUtil.toFQN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.NAMESPACE_RESOLUTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwNAMESPACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSEMICOLON;
import static com.jetbrains.php.lang.parser.PhpElementTypes.PARAMETER_DEFAULT_VALUE;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import java.util.function.Consumer;
import java.util.function.Predicate;
import com.intellij.codeInsight.completion.InsertHandler;
import com.jetbrains.php.completion.insert.PhpClassConstructorInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpDocVariableInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.inspections.attributes.PhpClassCantBeUsedAsAttributeInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpInapplicableAttributeTargetDeclarationInspection;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.completion.insert.PhpDocTagInsertHandler;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpDocTagNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.completion.phpunit.PhpUnitCoversClassInsertHandler;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpUnitDataProviderAttributeReferenceContributor;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.util.Conditions;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionCallArgumentLookupElement;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedInstanceMethodCallArgumentLookupElement;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedStaticMethodCallArgumentLookupElement;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpPutEnvArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsRegistry;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedReturnValuesIndex;
import com.jetbrains.php.completion.insert.PhpNamedElementInStringLiteralInsertHandler;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.util.PhpStringUtil;
import java.util.stream.IntStream;

/**
 * Entry point the platform calls for PHP completion; the constructor binds every provider and the
 * static helpers below do the shared lookups. Implementing DumbAware lets the platform call it
 * while indexes are still being built, so code reached from here runs in that mode as well.
 */
public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {
  /**
   * Public lookup string for the opening-tag item; PhpOpeningTagCompletionProvider builds its own
   * item from the same literal text and shows it as "<?php".
   */
  public static final String PHP_OPENING_TAG_LOOKUP_STRING = "php";
  /**
   * Accepts only a Method whose getMethodType(false) is CONSTRUCTOR. It is used through
   * withSuperParent(3, ...), so a caret leaf under a Parameter, under the argument list, under the
   * method, gets field-name suggestions.
   */
  private static final PatternCondition<PsiElement> CONSTRUCTOR_PATTERN = new PatternCondition<>("constructor") {
    @Override
    public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
      return element instanceof Method && ((Method)element).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    }
  };
  /**
   * Accepts a virtual file that PhpParameterBasedTypeProvider.isMeta recognises; this limits
   * PhpArgumentSetCompletionProvider to call arguments inside such meta files.
   */
  private static final PatternCondition<VirtualFile> META_FILE_PATTERN = new PatternCondition<>("isPhpstormMetaFile") {
    @Override
    public boolean accepts(@NotNull VirtualFile file, ProcessingContext context) {
      return PhpParameterBasedTypeProvider.isMeta(file);
    }
  };
  /**
   * Shared instances: the facade, PhpDoc and data-provider paths call addCompletions on them
   * directly, and the function one is also registered for FunctionReference parents, so both
   * routes go through the same objects.
   */
  private static final PhpClassRefCompletionProvider PHP_CLASS_REF_COMPLETION_PROVIDER = new PhpClassRefCompletionProvider();
  private static final PhpFuncRefCompletionProvider PHP_FUNC_REF_COMPLETION_PROVIDER = new PhpFuncRefCompletionProvider();
  /**
   * Filled once by the static initializer with one entry per line of the functions.txt resource
   * next to this class; the TreeSet keeps names sorted and drops repeated lines, and the set stays
   * empty if the resource is absent.
   */
  @NonNls
  public static final SortedSet<String> PHP_PREDEFINED_FUNCTIONS = new TreeSet<>();
  /**
   * True when the element's direct parent is a foreach statement; isForeachKeyOrValue walks up
   * with it to find which child of the foreach holds the caret.
   */
  private static final Condition<PsiElement> CHILD_OF_FOREACH = element -> element.getParent() instanceof ForeachStatement;
  /**
   * Comparing by a boolean puts false before true, so names that isBuiltInConstant accepts, which
   * map to false, sort ahead of all other constant names; addConstantVariants applies it before
   * the matcher's own sorting.
   */
  private static final Comparator<String> POSSIBLE_KEYWORD_COMPARATOR =
    Comparator.comparing((String e) -> !PhpLangUtil.isBuiltInConstant(e));
  /**
   * Public so other code can build patterns for getenv calls; the call name is compared through
   * equalsClassNames rather than a plain string comparison.
   */
  public static final PatternCondition<FunctionReference> GETENV_FUNCTION_REFERENCE = new PatternCondition<>("withGetEnvFunction") {
    @Override
    public boolean accepts(@NotNull FunctionReference functionReference, ProcessingContext context) {
      return PhpLangUtil.equalsClassNames("getenv", functionReference.getName());
    }
  };
  /**
   * Caret leaf whose parent is a string literal, grandparent an argument list and
   * great-grandparent a getenv call, as in getenv('|'). Only this shape is checked here; the
   * provider itself limits suggestions to the first argument.
   */
  private static final PsiElementPattern.Capture<PsiElement> INSIDE_GETENV_ARGUMENT =
    PlatformPatterns.psiElement()
      .withParent(StringLiteralExpression.class)
      .withSuperParent(2, ParameterList.class)
      .withSuperParent(3, PlatformPatterns.psiElement(FunctionReference.class).with(GETENV_FUNCTION_REFERENCE));

  /**
   * Lets the registration pattern test the caret leaf directly, so PhpVersionsCompletionProvider
   * runs only in the first two arguments of version_compare.
   */
  private static final PatternCondition<PsiElement> VERSION_COMPARE_ARGUMENT = new PatternCondition<>("phpVersionCompareArgument") {
    @Override
    public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
      return isVersionCompareVersionArgument(element);
    }
  };

  static {
    // Runs once when the class loads; a read failure is rethrown as RuntimeException and so
    // surfaces as a class-initialisation error.
    readFileToSet("functions.txt", PHP_PREDEFINED_FUNCTIONS);
  }

  /**
   * Adds each line of the named resource, decoded as UTF-8, to set. A missing resource, where
   * getResourceAsStream gives null, leaves set unchanged without error; any exception while
   * reading is rethrown wrapped in RuntimeException, and the finally block still closes the stream
   * first.
   */
  private static void readFileToSet(@NotNull final String filename, @NotNull final Set<String> set) {
    InputStream predefined = null;
    try {
      predefined = PhpCompletionContributor.class.getResourceAsStream(filename);
      if (predefined != null) {
        final LineReader
          lineReader = new LineReader(predefined);
        final List<byte[]> list = lineReader.readLines();
        // Each byte array is one line as LineReader split it; repeated lines collapse because the
        // target is a Set.
        for (byte[] bytes : list) {
          set.add(new String(bytes, StandardCharsets.UTF_8));
        }
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      // Close failures are swallowed so they cannot replace an exception already thrown or fail a
      // load that already succeeded.
      if (predefined != null) {
        try {
          predefined.close();
        }
        catch (IOException ignored) {}
      }
    }
  }

  /**
   * Keywords offered inside parentheses; addCastTypes shows each one wrapped, as "(int)", but
   * matches and inserts the bare word through PhpCastTypeInsertHandler.
   */
  private static final String[] castTypesStrings = {
    "int", "integer", "bool", "boolean", "float", "double", "real", "string", "array", "object", "unset",
    "binary"
  };

  /**
   * Candidates only: addTypeDeclarations checks each against the position, so for example "self"
   * is dropped outside a class and "parent" when there is no superclass.
   */
  private static final String[] typeDeclarationsStrings = {
    "self", "parent", "array", "callable", "bool", "float", "int", "string", "void", "object", "false", "null", "mixed", "static", "never", "true"
  };

  /**
   * Fixed PhpDoc type names; addPhpDocTypes adds all of them in bold with no insert handler,
   * leaving prefix filtering to the result set.
   */
  private static final String[] phpDocTypesStrings = {
    "int", "integer", "bool", "boolean", "float", "double", "string", "array", "object", "callable", "true", "false", "null", "mixed", "resource", "void",
    "self", "static", "parent", "$this"
  };

  /**
   * The lookup string is the bare type and only the presentation adds parentheses: "int" is
   * matched against the text typed after "(" while the popup shows "(int)".
   */
  private static void addCastTypes(@NotNull CompletionResultSet result) {
    PhpCastTypeInsertHandler insertHandler = PhpCastTypeInsertHandler.getInstance();
    for (String type : castTypesStrings) {
      result.addElement(LookupElementBuilder.create(type).withPresentableText("(" + type + ")").withInsertHandler(insertHandler));
    }
  }

  /**
   * Offers built-in type keywords at a type declaration. Inside a type code fragment a keyword
   * needs only isReturnTypeHint or canBeUsedInTypeDeclaration, or to be self or parent, and is
   * added without insert handler; in ordinary code it needs isSuitableTypeDeclarationForPosition
   * or canBeUsedInTypeDeclaration, with self also accepted when currentClass exists and parent
   * when superClassExists.
   */
  private static void addTypeDeclarations(@NotNull Project project,
                                          @NotNull CompletionResultSet result,
                                          @NotNull PhpTypeDeclaration position,
                                          @Nullable PhpClass currentClass,
                                          boolean superClassExists) {
    boolean isTypeCodeFragment = position.getContainingFile() instanceof PhpTypeCodeFragment;
    // Looks for a Field among the children of the declaration's parent, i.e. the type belongs to a
    // property declaration; only a non-static property gets the extra bold "static" item added
    // here.
    Field field = PhpPsiUtil.getChildByCondition(position.getParent(), Field.class::isInstance);
    if (field != null && !field.getModifier().isStatic()) {
      result.addElement(LookupElementBuilder.create("static").withBoldness(true).withInsertHandler(PhpTypeReferenceInsertHandler.getInstance()));
    }

    for (String declaration : typeDeclarationsStrings) {
      // A type code fragment has no surrounding class to check, so self and parent are accepted
      // unconditionally and these items carry no insert handler.
      if (isTypeCodeFragment && (PhpLangUtil.isReturnTypeHint(declaration, project) ||
                                 PhpUndefinedClassInspection.canBeUsedInTypeDeclaration(position, declaration) ||
                                 "self".equalsIgnoreCase(declaration) ||
                                 "parent".equalsIgnoreCase(declaration))) {
        result.addElement(LookupElementBuilder.create(declaration).withBoldness(true));
      }
      else if (PhpUndefinedClassInspection.isSuitableTypeDeclarationForPosition(project, position, declaration) ||
               PhpUndefinedClassInspection.canBeUsedInTypeDeclaration(position, declaration) ||
               ("self".equalsIgnoreCase(declaration) && currentClass != null) ||
               ("parent".equalsIgnoreCase(declaration) && superClassExists)) {
        result.addElement(LookupElementBuilder.create(declaration).withBoldness(true).withInsertHandler(PhpTypeReferenceInsertHandler.getInstance()));
      }
    }
  }

  /**
   * Public so other completion code can add the same list; every entry is added regardless of the
   * typed prefix, since the result set does the matching.
   */
  public static void addPhpDocTypes(@NotNull CompletionResultSet result) {
    for (String type : phpDocTypesStrings) {
      result.addElement(LookupElementBuilder.create(type).withBoldness(true));
    }
  }

  /**
   * Tag names offered when the doc comment precedes a function or method; getApplicableDocTags
   * adds the test tags for test methods.
   */
  private static final String[] functags = {"@deprecated", "@inheritDoc", "@param", "@return", "@throws", "@codeCoverageIgnore", "@final"};
  /**
   * Offered before a class; the trait-only and test-class tags are appended separately in
   * getApplicableDocTags.
   */
  private static final String[] classtags = {
    "@deprecated", "@inheritDoc", "@method", "@property", "@property-read", "@property-write", "@mixin", "@codeCoverageIgnore", "@final"
  };
  /**
   * Fallback set when the documented element is neither a class, a function, nor something holding
   * a string literal.
   */
  private static final String[] vartags = {"@deprecated", "@global", "@psalm-trace", "@var"};
  /**
   * Appended after every context-specific set, so these are offered whatever the documented
   * element is.
   */
  private static final String[] everywheretags =
    {"@api", "@internal", "@author", "@copyright", "@example", "@license", "@package", "@see", "@link", "@uses", "@since", "@version", "@todo"};
  /**
   * Added only for a class that PhpUnitUtil.isTestClass accepts or a method that
   * PhpUnitUtil.isTestMethod accepts.
   */
  private static final @NlsSafe String[] phpunittags =
    {"@after", "@afterClass", "@backupGlobals", "@backupStaticAttributes", "@before", "@beforeClass", "@codeCoverageIgnore",
      "@covers", "@coversDefaultClass", "@coversNothing", "@dataProvider", "@depends", "@expectedException", "@expectedExceptionCode",
      "@expectedExceptionMessage", "@expectedExceptionMessageRegExp", "@group", "@large", "@medium", "@outputBuffering",
      "@preserveGlobalState", "@requires", "@runTestsInSeparateProcesses", "@runInSeparateProcess", "@small", "@test", "@testdox",
      "@ticket", "@uses"};

  /**
   * Added only when the documented class is a trait.
   */
  private static final String[] traitSpecificDocTags = new String[]{"@require-extends", "@require-implements"};

  private static final Collection<String> possibleInlineDocTags = CollectionFactory.createCaseInsensitiveStringSet(Arrays.asList("@example", "@internal", "@inheritdoc", "@link", "@see"));

  /**
   * Each call binds one provider to one pattern; several patterns carry more than one provider,
   * and every provider whose pattern matches the caret leaf adds its own items, usually after
   * further checks of its own. BASIC and SMART completion need separate registrations.
   */
  public PhpCompletionContributor() {

    // These string-literal registrations fire for any literal; each provider decides from the
    // literal's context whether it applies.
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class), new PhpOpenModeCharactersCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class), new PhpUNameModeCompletionProvider());
    // Exception classes are offered at a catch type, inside a throw expression, and in
    // @expectedException and @throws tags, each registered for BASIC and SMART.
    extend(CompletionType.BASIC,
           psiElement().withParent(ClassReference.class).withSuperParent(2, Catch.class),
           new PhpExceptionCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withParent(ClassReference.class).withSuperParent(2, Catch.class),
           new PhpExceptionCompletionProvider());

    // Three levels up, so the caret sits inside the thrown expression rather than directly under
    // the throw.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, PhpThrowExpression.class),
           new PhpExceptionCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withSuperParent(3, PhpThrowExpression.class),
           new PhpExceptionCompletionProvider());

    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
           new PhpExceptionCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
           new PhpExceptionCompletionProvider());

    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocThrowsTag.class),
           new PhpExceptionCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withSuperParent(2, PhpDocThrowsTag.class),
           new PhpExceptionCompletionProvider());

    // Name suggestions for the variable of a catch clause.
    extend(CompletionType.BASIC,
           psiElement().withParent(Variable.class).withSuperParent(2, Catch.class),
           new PhpCatchVariableCompletionProvider());

    // Offers the opening-tag text when the token right before the typed prefix is the opening tag.
    extend(CompletionType.BASIC, psiElement().withParent(PhpReference.class), new PhpOpeningTagCompletionProvider());
    // Several providers share the ArrayIndex position; each one checks inside whether it applies
    // to the indexed expression.
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, ArrayIndex.class), new PhpArrayIndexCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, ArrayIndex.class), new PhpArrayShapeIndexCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(FieldReference.class), new PhpObjectShapeCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpRegexpCapturedGroupNamesArrayIndexCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpGlobalsArrayIndexCompletionProvider());
    // Shape keys inside array literals: once at a key position and once at a value directly inside
    // an array creation.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpElementTypes.ARRAY_KEY)),
           new PhpArrayShapeIndexCompletionProvider.PhpArrayShapeInLiteralCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement(PhpElementTypes.ARRAY_VALUE).withParent(ArrayCreationExpression.class)),
           new PhpArrayShapeIndexCompletionProvider.PhpArrayShapeInLiteralCompletionProvider());

    // Namespace segments after any reference that is not a variable, and inside PhpDoc references.
    extend(CompletionType.BASIC,
           psiElement().withParent(psiElement(PhpReference.class).andNot(psiElement(Variable.class))),
           new PhpNamespaceCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(PhpDocRef.class), new PhpNamespaceCompletionProvider());

    // References parsed as constants also get variable suggestions, and so do compact() string
    // arguments that name variables.
    extend(CompletionType.BASIC, psiElement().withParent(ConstantReference.class), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class), new PhpGlobalVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(ConstantReference.class), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(compactFunctionCallArgument()), new PhpVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(compactFunctionCallArgument()), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());
    // Expected values beside an operand of a comparison or bitwise expression, then in switch
    // cases, return statements and match arms.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, or(psiElement(PhpElementTypes.EQUALITY_EXPRESSION),
                                              psiElement(PhpElementTypes.BIT_EXPRESSION))),
           new PhpExpectedReturnValuesCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpCase.class)),
           new PhpExpectedReturnValuesInStatementWithArgumentCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpReturn.class)),
           new PhpExpectedReturnValuesInStatementWithArgumentCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpMatchArm.class)),
           new PhpExpectedReturnValuesInMatchExpressionCompletionProvider());
    // Expected function arguments, either directly in an argument list or as an operand of a
    // bitwise expression inside it, as in f(A | |).
    extend(CompletionType.BASIC,
           or(psiElement().withSuperParent(2, ParameterList.class),
              psiElement().withSuperParent(2, psiElement(PhpElementTypes.BIT_EXPRESSION)).withSuperParent(3, ParameterList.class)),
           new PhpExpectedFunctionArgumentsCompletionProvider());
    // Expected property values on the right of an assignment or inside a binary expression.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(AssignmentExpression.class)),
           new PhpExpectedPropertyValuesCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(BinaryExpression.class)),
           new PhpExpectedPropertyValuesCompletionProvider());

    extend(CompletionType.BASIC, PhpCompletionContributor.INSIDE_GETENV_ARGUMENT, new PhpGetEnvArgumentCompletionProvider());
    // Member names after a member reference or callable method, and members of the enclosing class
    // at a bare constant reference.
    extend(CompletionType.BASIC, psiElement().withParent(MemberReference.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(PhpCallableMethod.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(MemberReference.class), new PhpMemberRefCompletionProvider());

    extend(CompletionType.BASIC, psiElement().withParent(ConstantReference.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(ConstantReference.class), new PhpMemberRefCompletionProvider());
    // Functions and constants after a relative "namespace\" qualifier.
    extend(CompletionType.BASIC,
           psiElement().withParent(ConstantReference.class),
           new PhpQualifiedFunctionAndConstantCompletionProvider());
    extend(CompletionType.SMART,
           psiElement().withParent(ConstantReference.class),
           new PhpQualifiedFunctionAndConstantCompletionProvider());

    // PhpDoc content, then the value of a PhpDoc tag when the caret token is a doc identifier.
    extend(CompletionType.BASIC, psiElement().withSuperParent(1, PhpDocPsiElement.class), new PhpDocCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement(PhpDocTokenTypes.DOC_IDENTIFIER).withSuperParent(1, psiElement(PhpDocElementTypes.phpDocTagValue)),
           new PhpDocCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocDataProviderTag.class),
           new PhpDataProviderTagCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpDocCoversTag.class),
           new PhpCoversTagCompletionProvider());
    // @coversDefaultClass uses the same provider as @covers, matched by tag name.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, psiElement(PhpDocTag.class).with(PhpCompletionUtil.getDocTagNamedPattern("@coversDefaultClass"))),
           new PhpCoversTagCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, PhpDocLangTag.class), new PhpLangTagCompletionProvider());

    // Function names at function references; the same instance is reused by
    // addClassesAndFunctions.
    extend(CompletionType.BASIC, psiElement().withParent(FunctionReference.class), PHP_FUNC_REF_COMPLETION_PROVIDER);

    extend(CompletionType.BASIC, psiElement().withParent(PhpNamespace.class), new PhpNamespaceCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(PhpGoto.class), new PhpGotoLabelCompletionProvider());
    // Variable-name suggestions for parameters and fields from TypeHintSuggestionsProvider, then
    // names from @param tags at parameters.
    extend(CompletionType.BASIC, psiElement().withParent(Parameter.class), new TypeHintSuggestionsProvider());
    extend(CompletionType.BASIC, psiElement().withParent(Field.class), new TypeHintSuggestionsProvider());
    extend(CompletionType.BASIC, psiElement().withParent(Parameter.class), new PhpParameterNameFromDocTagsProvider());
    // A class reference whose next leaf is not a variable token, i.e. a typed parameter still
    // missing its name, also gets names from @param tags.
    extend(CompletionType.BASIC,
           psiElement().withParent(PlatformPatterns.psiElement(PhpElementTypes.CLASS_REFERENCE).beforeLeaf(
             StandardPatterns.not(PlatformPatterns.psiElement(PhpTokenTypes.VARIABLE)))),
           new PhpParameterNameFromDocTagsProvider());
    // Leaf, Parameter, argument list, method: the constructor condition sits three levels above
    // the caret leaf.
    extend(CompletionType.BASIC,
           psiElement().withParent(Parameter.class).withSuperParent(3, psiElement().with(CONSTRUCTOR_PATTERN)),
           new PhpFieldNamesForConstructorParametersCompletionProvider());

    // Both two and three levels below a foreach are registered, so nested key or value forms are
    // reached too.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ForeachStatement.class),
           new PhpForeachKeyAndValueCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, ForeachStatement.class),
           new PhpForeachKeyAndValueCompletionProvider());

    // Cast keywords inside parentheses, except when the parenthesised content is a string literal.
    extend(CompletionType.BASIC, psiElement().withParent(StandardPatterns.not(psiElement(StringLiteralExpression.class))).withSuperParent(2,
                                                                                                                              ParenthesizedExpression.class),
           new PhpCastCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withSuperParent(2, ParameterList.class),
           new PhpSmartFunctionParametersCompletionProvider());
    extend(CompletionType.BASIC, psiElement(PhpTokenTypes.IDENTIFIER).withParent(PhpClass.class),
           new PhpClassNameByFileNameCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class),
           new PhpStringLiteralClassesCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class),
           new PhpRegExpPatternModifierCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(psiElement(StringLiteralExpression.class)),
           new PhpFunctionNamesInStringLiteralCompletionProvider());
    // Argument sets only inside meta files, checked through the file pattern.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ParameterList.class).inVirtualFile(virtualFile().with(META_FILE_PATTERN)),
           new PhpArgumentSetCompletionProvider());
    // String literal inside an array that is itself a function-call argument, as in f([$obj,
    // '|']); the same provider is also registered for every string literal just below.
    extend(CompletionType.BASIC,
      psiElement().withParent(StringLiteralExpression.class).withSuperParent(3, functionCallArgument(
        psiElement(ArrayCreationExpression.class))),
           new PhpClassAndMethodNamesInStringLiteralCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withParent(StringLiteralExpression.class),
           new PhpClassAndMethodNamesInStringLiteralCompletionProvider());
    extend(CompletionType.BASIC,
           psiElement().withParent(StringLiteralExpression.class),
           new PhpTestMockMethodCompletionProvider());
    // Version strings only where VERSION_COMPARE_ARGUMENT accepts the caret leaf.
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class).with(VERSION_COMPARE_ARGUMENT),
           new PhpVersionsCompletionProvider());
    extend(CompletionType.BASIC, psiElement().withParent(StringLiteralExpression.class),
           new PhpDateRepresentationFormatCharactersCompletionProvider());

    // The facade merges expression globals and classes at any reference, in an order picked from a
    // setting and the prefix.
    extend(CompletionType.BASIC, psiElement().withParent(PhpReference.class), new PhpGlobalCompletionProviderFacade());
    extend(CompletionType.SMART, psiElement().withParent(PhpReference.class), new PhpGlobalCompletionProviderFacade());

    // Undeclared variables seen nearby, at constant and variable references, for BASIC and SMART.
    extend(CompletionType.BASIC, psiElement().withParent(ConstantReference.class), new PhpUndeclaredVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(ConstantReference.class), new PhpUndeclaredVariableCompletionProvider());

    extend(CompletionType.BASIC, psiElement().withParent(Variable.class), new PhpUndeclaredVariableCompletionProvider());
    extend(CompletionType.SMART, psiElement().withParent(Variable.class), new PhpUndeclaredVariableCompletionProvider());
  }

  /**
   * Matches a string literal that PhpControlFlowBuilder treats as a variable name given to
   * compact().
   */
  @NotNull
  private static PsiElementPattern.Capture<StringLiteralExpression> compactFunctionCallArgument() {
    return PlatformPatterns.psiElement(StringLiteralExpression.class).with(new PatternCondition<>("compact function call argument") {
      @Override
      public boolean accepts(@NotNull StringLiteralExpression expression, ProcessingContext context) {
        return PhpControlFlowBuilder.isCompactFunctionVariable(expression);
      }
    });
  }

  /**
   * Reuses the undefined-method reachability analyzer and records the method name each time
   * createResult runs; the field holds the last name seen and is read only after
   * performReachingDefinition returns.
   */
  private static final class PhpMethodExistsNameFinder extends PhpUndefinedMethodInspection.PhpMethodExistsReachingDFAnalyzer {
    private String myFoundMethodName;

    private PhpMethodExistsNameFinder(@NotNull PhpExpression classReference) {
      super(classReference, null);
    }

    @Override
    protected @Nullable PhpReachingDefinitionDFAnalyzer.Result createResult(String methodNameInsideMethodExists, boolean result) {
      myFoundMethodName = methodNameInsideMethodExists;
      return super.createResult(methodNameInsideMethodExists, result);
    }
  }


  /**
   * Extends left with "parent is an argument list whose parent is a function call", so left then
   * matches a call argument.
   */
  private static PsiElementPattern.Capture<? extends PsiElement> functionCallArgument(PsiElementPattern.Capture<? extends PsiElement> left) {
    return left.withParent(ParameterList.class).withSuperParent(2, FunctionReference.class);
  }

  private static PsiElementPattern.Capture<? extends PsiElement> methodRefInArray() {
    CollectionPattern<PsiElement> collection =
      StandardPatterns.collection(PsiElement.class);
    CollectionPattern<PsiElement> firstIsRef =
      collection.first(PlatformPatterns.psiElement().withChild(PlatformPatterns.psiElement(PhpReference.class)));
    PsiElementPattern.Capture<ArrayCreationExpression> arrayCreationWithFirstRef =
      PlatformPatterns.psiElement(ArrayCreationExpression.class).withChildren(
        collection.filter(PlatformPatterns.psiElement(PhpPsiElement.class), firstIsRef));
    return PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).withSuperParent(3,
                                                                                                  arrayCreationWithFirstRef);
  }

  /**
   * Sets the replacement end to the caret in two cases so that text after the caret is kept: a
   * reference inside a string literal whose last child is "}", and a member reference whose caret
   * sits right after "->" at a line end, with the member name only on a later line.
   */
  @Override
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
    final PhpExpression expression = ObjectUtils.tryCast(TargetElementUtil.findReference(context.getEditor(), context.getSelectionEndOffset()), PhpExpression.class);
    if (expression != null && expression.getParent() instanceof StringLiteralExpression &&
        PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.chRBRACE)) {
      context.setReplacementOffset(context.getSelectionEndOffset());
    }
    else if (expression instanceof MemberReference) {
      final PsiFile file = context.getFile();
      PsiElement currElement = file.findElementAt(context.getSelectionEndOffset());
      // Whitespace holding a newline at the caret means the line ends here; the element one
      // character back is then checked for "->".
      if (currElement instanceof PsiWhiteSpace && StringUtil.countNewLines(currElement.getText()) > 0) {
        currElement = file.findElementAt(context.getSelectionEndOffset() - 1);
        if (PhpPsiUtil.isOfType(currElement, PhpTokenTypes.ARROW)) {
          context.setReplacementOffset(context.getSelectionEndOffset());
        }
      }
    }
  }

  /**
   * Every provider receives the result set returned by PhpCompletionSorting.addPhpSorting instead
   * of the platform's own, so items from all providers here share that sorting.
   */
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    super.fillCompletionVariants(parameters, PhpCompletionSorting.addPhpSorting(parameters, result));
  }

  /**
   * Flattens nested binary expressions into their leaf operands, left side first; null operands
   * are skipped. Example: for a tree whose left operand is the binary A | B and whose right
   * operand is C, the left recursion gives [A, B] and C is appended, so the result is [A, B, C]; a
   * parenthesised operand is not a BinaryExpression and stays one element.
   */
  public static @NotNull Collection<PsiElement> unwrapOperands(@NotNull BinaryExpression element) {
    final Collection<PsiElement> result = new SmartList<>();

    PsiElement operand = element.getLeftOperand();
    if (operand instanceof BinaryExpression) {
      result.addAll(unwrapOperands((BinaryExpression)operand));
    }
    else {
      ContainerUtil.addIfNotNull(result, operand);
    }

    operand = element.getRightOperand();
    if (operand instanceof BinaryExpression) {
      result.addAll(unwrapOperands((BinaryExpression)operand));
    }
    else {
      ContainerUtil.addIfNotNull(result, operand);
    }

    return result;
  }

  /**
   * True when a PhpAttribute encloses position before any enclosing statement is reached, so
   * attributes of an outer declaration do not count.
   */
  public static boolean inAttribute(PsiElement position) {
    return PhpPsiUtil.getParentByCondition(position, false, PhpAttribute.class::isInstance, Statement.INSTANCEOF) != null;
  }

  /**
   * Names known to exist on classReference from data flow: the name recorded by the method-exists
   * analyzer when reachability is not UNDEFINED, plus names PhpUndefinedMethodInspection finds
   * from a mock builder on the accessed variable. The HashSet drops a name found both ways.
   */
  private static Collection<String> findMethodsNamesFromDfa(@NotNull PhpExpression classReference) {
    final PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
    final PhpMethodExistsNameFinder analyzer = new PhpMethodExistsNameFinder(classReference);
    PhpUndefinedMethodInspection.Reachability reachability = PhpUndefinedMethodInspection.performReachingDefinition(analyzer, instruction);
    final String methodName = reachability != PhpUndefinedMethodInspection.Reachability.UNDEFINED ? analyzer.myFoundMethodName : null;
    final Collection<String> res = new HashSet<>();
    ContainerUtil.addIfNotNull(res, methodName);

    res.addAll(PhpUndefinedMethodInspection.findMethodsFromPhpUnitMockBuilder(ObjectUtils.tryCast(instruction, PhpAccessVariableInstruction.class)));
    return res;
  }

  /**
   * Adds a method-icon item for each name that visitedMethodNames accepts; the caller's set is
   * updated, so a name already added elsewhere is skipped and later additions skip these. A null
   * reference yields an empty list.
   */
  public static Collection<LookupElement> getMethodsNamesFromDfa(@Nullable PhpExpression classReference, Collection<? super String> visitedMethodNames) {
    final Collection<LookupElement> res = new ArrayList<>();
    if (classReference != null) {
      for (String methodName : findMethodsNamesFromDfa(classReference)) {
        if (visitedMethodNames.add(methodName)) {
          res.add(LookupElementBuilder.create(methodName).withIcon(PhpIcons.METHOD));
        }
      }
    }
    return res;
  }

  /**
   * Identity check on PSI nodes: true only when position's parent is argument 0 or 1 of a global
   * version_compare call. Example: in version_compare('8.1', PHP_VERSION, '>=') the caret in '8.1'
   * gives true, in '>=' false.
   */
  public static boolean isVersionCompareVersionArgument(@NotNull PsiElement position) {
    final PsiElement argument = position.getParent();
    final PsiElement parent = argument.getParent();
    if (parent instanceof ParameterList) {
      final PsiElement functionCall = parent.getParent();
      if (functionCall instanceof FunctionReference && PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference) functionCall, "version_compare")) {
        if (((FunctionReference) functionCall).getParameter(0) == argument || ((FunctionReference) functionCall).getParameter(1) == argument) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Offset of the element just before the typed prefix: caret offset minus one minus prefix
   * length. Example: caret at 12 with prefix "ph" looks at offset 9, the last character before
   * "ph" in the original file.
   */
  static PsiElement findPrevElement(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    return parameters.getOriginalFile().findElementAt(parameters.getOffset() - 1 - result.getPrefixMatcher().getPrefix().length());
  }

  /**
   * Reads the number after "__anonymous@" as a file offset and finds the PhpClass at that offset
   * in position's file, so the offset must belong to that file. Example: "__anonymous@120" looks
   * at offset 120. Text that is not an integer throws NumberFormatException; the caller checks the
   * prefix first.
   */
  public static @Nullable PhpClass findAnonymousClass(PsiElement position, String anonymousClassFqn) {
    int anonymousClassOffset = Integer.parseInt(anonymousClassFqn.substring("__anonymous@".length()));
    return PsiTreeUtil.findElementOfClassAtOffset(position.getContainingFile(), anonymousClassOffset, PhpClass.class, true);
  }

  /**
   * A $this reference whose containing class has the same FQN returns just that class. Otherwise
   * index results for fqn and local classes are merged in a LinkedHashSet, which keeps index order
   * and drops repeats.
   */
  private static @NotNull Collection<PhpClass> findClasses(PhpExpression classReference, String fqn, PhpIndex index) {
    if (PhpLangUtil.isThisReference(classReference)) {
      final PhpClass containingClass = PhpClassImpl.getContainingClass(classReference);
      if (containingClass != null && PhpLangUtil.equalsClassNames(containingClass.getFQN(), fqn))
        return Collections.singleton(containingClass);
    }
    Collection<PhpClass> phpClasses = new LinkedHashSet<>(index.getAnyByFQN(fqn));
    phpClasses.addAll(PhpLangUtil.getLocalClasses(classReference, fqn));
    return phpClasses;
  }

  /**
   * The original reference of a trait use rule is a method reference; its first child is returned
   * when it is a ClassReference, the trait named before "::". Null when there is no original
   * reference or no class part.
   */
  static @Nullable ClassReference getTraitReference(@NotNull PhpTraitUseRule traitUseRule) {
    final MethodReference methodReference = traitUseRule.getOriginalReference();
    if (methodReference != null) {
      final PsiElement classReference = methodReference.getFirstChild();
      if (classReference instanceof ClassReference) {
        return (ClassReference)classReference;
      }
    }
    return null;
  }

  /**
   * Fills the context for completion in the class's own body: scope is the enclosing method's
   * modifier state, or null outside a method; the containing class is both target and
   * access-filter class; and no class reference precedes the caret.
   */
  private static void fillContextByPosition(UsageContext usageContext, PsiElement position, PhpClass containingClass) {
    Method method = PhpPsiUtil.getParentOfClass(position, true, Method.class);
    usageContext.setScope(method != null ? method.getModifier().getState() : null);
    usageContext.setTargetObjectClass(containingClass);
    usageContext.setClassForAccessFilter(containingClass);
    usageContext.setHavePredecessorClassReference(false);

    usageContext.setInAttribute(inAttribute(position));
  }

  /**
   * Marks the shown list as incomplete: any prefix change restarts completion so the limited index
   * scan runs again with the longer prefix, and the popup notes that not all variants are shown.
   */
  public static void handleOverflow(CompletionResultSet set) {
    set.restartCompletionOnAnyPrefixChange();
    set.addLookupAdvertisement(AnalysisBundle.message("completion.not.all.variants.are.shown"));
  }

  /**
   * Nearest enclosing class, with the search stopping at a namespace; true only if that class is
   * an interface.
   */
  private static boolean isInInterface(@Nullable PsiElement position) {
    final PhpClass containingClass = PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
    return containingClass != null && containingClass.isInterface();
  }

  /**
   * Decides whether a concrete class is offered. Interfaces, traits and enums are rejected, as are
   * names under the helper-namespace prefix and, in extends or implements, the current class
   * itself. In extends or implements the readonly flag must also match the current class, and with
   * no current class readonly classes are dropped: inside "readonly class A extends |" only
   * readonly classes pass.
   */
  private static boolean shouldAddClass(@NotNull PhpClass aClass, @NotNull ClassUsageContext context, @Nullable PhpClass current) {
    if (aClass.isInterface() || aClass.isTrait() || aClass.isEnum())
      return false;

    final String currentFqn = current != null ? current.getFQN() : null;
    final String itemFqn = aClass.getFQN();
    if (
    // exclude repeats
      (current != null && (context.isInExtends() || context.isInImplements()) && PhpLangUtil.equalsClassNames(currentFqn, itemFqn)) ||
      // there is nothing for us at __PHPSTORM_HELPERS\\*
      itemFqn.startsWith("\\___PHPSTORM_HELPERS"))
      return false;

    if ((context.isInExtends() || context.isInImplements()) && ((current == null && aClass.isReadonly()) ||
                                                                (current != null && aClass.isReadonly() != current.isReadonly()))) {
      return false;
    }

    return true;
  }

  /**
   * Enums are offered except in extends, implements and new positions.
   */
  private static boolean shouldAddEnum(@NotNull PhpClass aClass, @NotNull ClassUsageContext context) {
    if (!aClass.isEnum())
      return false;

    if (context.isInExtends() || context.isInImplements() || context.isInNew())
      return false;

    return true;
  }

  /**
   * True for a PhpDocMethod whose previous PSI sibling is not a phpDocMethodType, i.e. no type is
   * written before it yet.
   */
  public static boolean isSuitableForPhpDocMethodType(PsiElement position) {
    return position instanceof PhpDocMethod &&
           !PhpPsiUtil.isOfType(((PhpDocMethod)position).getPrevPsiSibling(), PhpDocElementTypes.phpDocMethodType);
  }

  /**
   * Named imports in scope for the caret. Inside a use list that is not a trait import the result
   * is empty, so an import statement does not list imports; it is also empty when
   * findScopeForUseOperator finds no scope. Imports with an empty name are skipped.
   */
  private static Collection<PhpUse> getUses(PsiElement position) {
    final PhpUseList useList = PhpUseImpl.getUseList(position);
    if (useList != null && !useList.isTraitImport())
      return Collections.emptyList();

    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(position);
    if (scope == null)
      return Collections.emptyList();

    final Collection<PhpUse> uses = new SmartList<>();
    for (PhpUseList list : PhpCodeInsightUtil.collectImports(scope)) {
      for (PhpUse use : list.getDeclarations()) {
        String name = use.getName();
        if (!StringUtil.isEmpty(name))
          uses.add(use);
      }
    }
    return uses;
  }

  public static @Nullable String createDocParamPresentation(PhpDocParamTag paramTag) {
    final PhpDocComment docComment = PhpPsiUtil.getParentOfClass(paramTag, PhpDocComment.class);
    final Function function = docComment != null ? ObjectUtils.tryCast(docComment.getOwner(), Function.class) : null;
    if (function == null)
      return null;

    final String name = paramTag.getVarName();

    final Parameter actualParameter = ContainerUtil.find(function.getParameters(), parameter -> parameter.getName().equals(name));
    if (actualParameter == null)
      return null;

    final boolean variadic = actualParameter.isVariadic();
    final PhpType paramType = PhpDocUtil.getParameterType(actualParameter);
    if (paramType != null && !paramType.isEmpty()) {
      final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(function);

      final String parameterName = actualParameter.getName();
      if (variadic) {
        final PhpType elementType = paramType.elementType();
        return String.format("%s ...$%s", PhpDocUtil.getTypePresentation(paramTag.getProject(), elementType, scope, actualParameter.getTypeDeclaration()),
                             parameterName);
      }
      else {
        return String.format("%s $%s", PhpDocUtil.getTypePresentation(paramTag.getProject(), paramType, scope, actualParameter.getTypeDeclaration()),
                             parameterName);
      }
    }
    return null;
  }

  /**
   * True in a PhpDoc reference right after the static-member separator token, where class members
   * rather than classes are wanted.
   */
  public static boolean afterPhpDocRefAndStaticModifier(PsiElement position, PsiElement parent) {
    return parent instanceof PhpDocRef && PhpPsiUtil.isOfType(position.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC);
  }

  /**
   * Collects methods, and fields when addFields is set, of every class the reference text resolves
   * to. Magic members appear only from the second invocation on, and no usage context filters
   * them.
   */
  public static List<LookupElement> collectMembersOfClassByDocRef(@NotNull CompletionParameters parameters,
                                                                  @NotNull CompletionResultSet result,
                                                                  PsiElement position,
                                                                  PsiElement parent,
                                                                  boolean addFields) {
    final List<LookupElement> members = new SmartList<>();
    for (PhpDocLinkResolver.Result element : PhpDocLinkResolver.resolve(parent.getText(), position)) {
      final PhpClass phpClass = element.getPhpClass();
      if (phpClass != null) {
        final boolean includeMagic = parameters.getInvocationCount() > 1;
        members.addAll(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, null));
        if (addFields)
          members.addAll(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, null));
      }
    }
    return members;

  }

  /**
   * Runs both shared providers on the same result; each still applies its own position checks, so
   * either may add nothing.
   */
  public static void addClassesAndFunctions(@NotNull CompletionParameters parameters,
                                            @NotNull ProcessingContext context,
                                            @NotNull CompletionResultSet result) {
    PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
    PHP_FUNC_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
  }

  /**
   * Drops the variable sigil from the prefix so names match without it. "${" and "{$" are checked
   * before "$" because both start with it: prefix "${fo" must become "fo", not "{fo". The returned
   * set is a new object when changed, so callers must use it.
   */
  private static @NotNull CompletionResultSet patchResultIfNeeded(@NotNull CompletionResultSet result) {
    final String prefix = result.getPrefixMatcher().getPrefix();
    if (prefix.startsWith("${")) {
      result = result.withPrefixMatcher(prefix.substring(2));
    }
    else if (prefix.startsWith("{$")) {
      result = result.withPrefixMatcher(prefix.substring(2));
    }
    else if (prefix.startsWith("$")) {
      result = result.withPrefixMatcher(prefix.substring(1));
    }

    return result;
  }

  /**
   * Index-key processor that keeps only keys the prefix matcher accepts; a rejected key returns
   * true so the index scan carries on, and the parent class removes repeats.
   */
  private static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String> {
    @NotNull private final PrefixMatcher myPrefixMatcher;

    CollectFilteredUniquesProcessor(@NotNull PrefixMatcher prefixMatcher) {
      myPrefixMatcher = prefixMatcher;
    }

    @Override
    public boolean process(String s) {
      if (myPrefixMatcher.prefixMatches(s)) {
        return super.process(s);
      }
      return true;
    }
  }

  /**
   * True inside a "global" statement. First case: the enclosing variable is a direct child of
   * Global and has no brace after its first child, which excludes braced variable forms. Second
   * case: the enclosing statement follows a Global sibling that does not end with ";", as when a
   * global list is still being typed. Both searches stop at a group statement.
   */
  static boolean isGlobal(PsiElement position) {
    Variable variable = (Variable) PhpPsiUtil.getParentByCondition(position, false, Variable.INSTANCEOF, GroupStatement.INSTANCEOF);
    if (variable != null && variable.getParent() instanceof Global && PhpPsiUtil.findNextSiblingOfAnyType(variable.getFirstChild(), chLBRACE, chRBRACE) == null) {
      return true;
    }
    Statement statement = (Statement) PhpPsiUtil.getParentByCondition(position, false, Statement.INSTANCEOF, GroupStatement.INSTANCEOF);
    if (statement != null) {
      PsiElement sibling = statement.getPrevSibling();
      if (sibling instanceof Global && !isOfType(sibling.getLastChild(), opSEMICOLON) ) {
        return true;
      }
    }
    return false;
  }

  /**
   *  Current position is inside list(...)
   *  list($var1, [$var2 | list()])...
   *  Skip if right of list()
   *  list(...), $var...
   */
  private static boolean isList(PsiElement position) {
    // Nearest list assignment below a group statement; getValue_2 is the assigned value, so a
    // caret inside it does not count.
    MultiassignmentExpression list = (MultiassignmentExpression) PhpPsiUtil.getParentByCondition(position, MultiassignmentExpression.INSTANCEOF, GroupStatement.INSTANCEOF);
    return list != null && !PsiTreeUtil.isAncestor(list.getValue_2(), position, true);
  }

  /**
   * Gathers names from NameSuggestionProvider into a HashSet, so order is not fixed and repeats
   * collapse.
   */
  private static Collection<String> suggestNames(@NotNull PsiElement element, @Nullable PsiElement context) {
    Set<String> result = new HashSet<>();
    NameSuggestionProvider.suggestNames(element, context, result);
    return result;
  }

  /**
   * A namespace qualifier precedes: either a namespace reference, or the separator right after the
   * "namespace" keyword as in namespace\foo.
   */
  static boolean isNamespace(PsiElement prev) {
    return prev instanceof PhpNamespaceReference || PhpPsiUtil.isOfType(prev, NAMESPACE_RESOLUTION) && PhpPsiUtil.isOfType(prev.getPrevSibling(), kwNAMESPACE);
  }

  /**
   * Namespace text for a qualified name: the full name of a preceding namespace reference, else
   * the reference's own namespace name, else null.
   */
  @Nullable
  private static String getNamespace(PsiElement prev, PsiElement parent) {
    if (prev instanceof PhpNamespaceReference) {
      return ((PhpNamespaceReference)  prev).getFullName();
    }
    else if (parent instanceof PhpReference) {
      return ((PhpReference) parent).getNamespaceName();
    }
    return null;
  }

  /**
   * use function foo\namespace\f
   * use function f
   */
  private static void addFunctionVariants(@NotNull Project project,
                                          PsiElement grandParent,
                                          @Nullable String namespaceName,
                                          @NotNull CompletionResultSetWrapper result,
                                          CompletionParameters parameters, boolean filterSpecialReferences) {
    // Only function imports take functions, and attributes never do, so both return before any
    // index work.
    if (grandParent instanceof PhpUse && !PhpUseImpl.isOfFunction((PhpUse) grandParent)) {
      return;
    }

    if (inAttribute(grandParent)) {
      return;
    }

    PhpIndex phpIndex = PhpIndex.getInstance(project);
    int limit = PhpCompletionUtil.getLimit();
    // Inside a default value, meaning a parameter default, field or enum case, the only candidate
    // name is "array"; elsewhere every function name in the index that the prefix matches, in
    // matcher order.
    Collection<String> fqn = isDefaultValue(grandParent)
                             ? Collections.singleton("array")
                             : getAllFunctionFQNs(project, result);
    PhpNamespace namespace = PhpPsiUtil.getParentOfClass(parameters.getPosition(), PhpNamespace.class);
    // trimEnd removes only the trailing backslash of the meta namespace name, giving the form
    // compared with namespace.getFQN() below.
    String metaNamespace = StringUtil.trimEnd("\\PHPSTORM_META\\", '\\');
    boolean insideMetaNamespace = namespace != null && PhpLangUtil.equalsNamespaceNames(namespace.getFQN(), metaNamespace);
    for (String functionName : fqn) {
      if (namespaceName != null) {
        //namespace\function_name
        final List<PhpLookupElement> functions = ContainerUtil.map(phpIndex.getFunctionsByFQN(namespaceName + functionName), function -> {
          // A qualified lookup concatenates namespaceName and the short name and looks the result
          // up by FQN.
          return PhpVariantsUtil.getLookupItem(function, null);
        });
        result.addAllElements(functions);
        // The limit drops by the number of definitions found, so a name declared in several files
        // uses up several slots.
        limit -= functions.size();
      }
      else if (!filterSpecialReferences || !PhpReferenceInsertHandler.SPECIAL_REFERENCES.contains(functionName)) {
        // Unqualified names are looked up by short name; functions in the meta namespace are
        // hidden unless the caret is inside that namespace.
        final List<PhpLookupElement> functions = phpIndex
          .getFunctionsByName(functionName)
          .stream()
          .filter(e -> insideMetaNamespace || !equalsClassNames(e.getNamespaceName(), "\\PHPSTORM_META\\"))
          .map(function -> PhpVariantsUtil.getLookupItem(function, null))
          .collect(Collectors.toList());
        result.addAllElements(functions);
        limit -= functions.size();
      }
      // Checked after each name, so the count may overshoot: with limit 3, two items added and a
      // name with two definitions, limit becomes -1 before overflow is reported.
      if (limit <= 0) {
        handleOverflow(result.getResult());
        break;
      }
    }
    // From the second invocation on, static methods of all indexed classes are appended; this also
    // runs after an overflow break.
    if (parameters.getInvocationCount() > 1) {
      addAllClassesStaticMembers(result, parameters, phpIndex, false);
    }
  }

  /**
   * Keys of the function-name index that the prefix matcher accepts, in the matcher's sorted
   * order.
   */
  private static Collection<String> getAllFunctionFQNs(@NotNull Project project, @NotNull CompletionResultSetWrapper result) {
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(result.getPrefixMatcher());
    FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, processor, project);
    return result.getPrefixMatcher().sortMatching(processor.getResults());
  }

  /**
   * Walks up from grandParent to the nearest statement looking for a default-value holder.
   */
  public static boolean isDefaultValue(PsiElement grandParent) {
    return PhpPsiUtil.getParentByCondition(grandParent, false, element -> insideDefaultValue(element), Statement.INSTANCEOF) != null;
  }

  /**
   * Parameter default values, fields and enum cases
   *
   * @param p parent element
   * @return whether p holds such a value
   */
  private static boolean insideDefaultValue(PsiElement p) {
    return isOfType(p, PARAMETER_DEFAULT_VALUE) || p instanceof Field || p instanceof PhpEnumCase;
  }

  private static void addConstantVariants(@NotNull Project project,
                                          @Nullable String namespaceName,
                                          @NotNull CompletionResultSetWrapper result, CompletionParameters parameters, boolean filterSpecialReferences) {
    // Like addFunctionVariants, but the limit is counted per item and reaching it returns at once,
    // so the second-invocation static members are then skipped. Example: with limit 1 the first
    // item added triggers handleOverflow and the method ends.
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    int limit = PhpCompletionUtil.getLimit();
    CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(result.getPrefixMatcher());
    FileBasedIndex.getInstance().processAllKeys(PhpConstantNameIndex.KEY, processor, project);
    // Built-in constant names first, then sortMatching applies the matcher's order to that list.
    List<String> resultWithKeywordsFirst = ContainerUtil.sorted(processor.getResults(), POSSIBLE_KEYWORD_COMPARATOR);
    for (String constantName : result.getPrefixMatcher().sortMatching(resultWithKeywordsFirst)) {
      if (namespaceName != null) {
        for (LookupElement element : PhpVariantsUtil.getLookupItems(phpIndex.getConstantsByFQN(namespaceName + constantName), true, null)) {
          result.addElement(element);
          if (--limit <= 0) {
            handleOverflow(result.getResult());
            return;
          }
        }
      }
      else {
        // In a use statement names listed in SPECIAL_REFERENCES are left out.
        if (filterSpecialReferences && PhpReferenceInsertHandler.SPECIAL_REFERENCES.contains(constantName)) {
          continue;
        }

        for (LookupElement element : PhpVariantsUtil.getLookupItems(phpIndex.getConstantsByName(constantName), true, null)) {
          result.addElement(element);
          if (--limit <= 0) {
            handleOverflow(result.getResult());
            return;
          }
        }
      }
    }
    if (parameters.getInvocationCount() > 1) {
      addAllClassesStaticMembers(result, parameters, phpIndex, true);
    }
  }

  /**
   * Adds accessible static members of every class in the index: static methods, or, when fields is
   * set, class constants and then interface constants too. One usage context built for the caret
   * position filters all of them.
   */
  private static void addAllClassesStaticMembers(@NotNull CompletionResultSetWrapper result,
                                                 CompletionParameters parameters,
                                                 PhpIndex phpIndex,
                                                 boolean fields) {
    UsageContext usageContext = getContext(parameters);
    // Every class FQN in the project is expanded to its classes, so this scans the whole class
    // index.
    for (PhpClass aClass : ContainerUtil
      .flatten(ContainerUtil.map(phpIndex.getAllClassFqns(null), fqn -> phpIndex.getClassesByFQN(fqn)))) {
      final Collection<? extends PhpClassMember> members =
        Arrays.asList(fields ? aClass.getOwnFields() : aClass.getOwnMethods());
      for (PhpClassMember classMember : members) {
        if (accessibleStaticMember(usageContext, classMember, members)) {
          result.addElement(new PhpClassStaticMemberLookupElement(classMember));
        }
      }
    }
    if (fields) {
      for (PhpClass anInterface : ContainerUtil
        .flatten(ContainerUtil.map(phpIndex.getAllInterfacesFqns(null), fqn2 -> phpIndex.getInterfacesByFQN(fqn2)))) {
        final Collection<Field> ownFields =
          Arrays.asList(anInterface.getOwnFields());
        for (Field field : ownFields) {
          if (accessibleStaticMember(usageContext, field, ownFields)) {
            result.addElement(new PhpClassStaticMemberLookupElement(field));
          }
        }
      }
    }
  }

  /**
   * A member qualifies only when static, and a field only when it is also a constant;
   * PhpVariantsUtil.shouldAdd then applies access and duplicate checks against allElements.
   */
  public static boolean accessibleStaticMember(UsageContext usageContext, PhpClassMember classMember, Collection<? extends PhpNamedElement> allElements) {
    return classMember.getModifier().isStatic() &&
           (!(classMember instanceof Field) || ((Field)classMember).isConstant()) &&
           PhpVariantsUtil.shouldAdd(classMember, usageContext, allElements, false);
  }

  /**
   * For a grouped import such as use A\B\{C, D}, returns the FQN of the shared prefix; null
   * outside a use list or when the list has no namespace reference.
   */
  @Nullable
  private static String getNamespaceNameForGroupUse(@NotNull PsiElement position) {
    PhpUseList useList = PhpUseImpl.getUseList(position);
    if (useList != null) {
      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
      if (namespaceReference != null) {
        return toFQN(namespaceReference.getFullName());
      }
    }
    return null;
  }

  /**
   * True in the key or value part of a foreach header. It finds the foreach child holding the
   * caret, requires "(" to be the nearest parenthesis before it, and rejects a caret inside the
   * iterated array. Example: in foreach ($items as $k => $|) it gives true; in foreach ($it|ems as
   * $v) the array check gives false.
   */
  static boolean isForeachKeyOrValue(@NotNull PsiElement position) {
    PsiElement parent = PhpPsiUtil.getParentByCondition(position, CHILD_OF_FOREACH, ForeachStatement.INSTANCEOF);
    if (parent != null && isInsideParentheses(parent)) {
      PsiElement array = ((ForeachStatement)parent.getParent()).getArray();
      return null == PhpPsiUtil.getParentByCondition(position, element -> element == array, ForeachStatement.INSTANCEOF);
    }
    return false;
  }

  /**
   * The nearest preceding "(" or ")" sibling must be "(", so the element is still inside the
   * header.
   */
  static boolean isInsideParentheses(PsiElement parent) {
    PsiElement sibling = PhpPsiUtil.findPrevSiblingOfAnyType(parent, chLPAREN, chRPAREN);
    return isOfType(sibling, chLPAREN);
  }

  /**
   * Climbs from an identifier to its parent, and from a constant reference one level more, before
   * testing for isset or unset.
   */
  static boolean isIssetOrUnset(PsiElement position) {
    if (isOfType(position, IDENTIFIER)) {
      position = position.getParent();
    }
    if (position instanceof ConstantReference) {
      position = position.getParent();
    }
    return position instanceof PhpIsset || position instanceof PhpUnset;
  }

  /**
   * True for a use list inside a function, as in a closure's use clause; the search stops at a
   * statement.
   */
  static boolean isClosureUse(@NotNull PsiElement position) {
    PhpUseList useList = PhpUseImpl.getUseList(position);
    return PhpPsiUtil.getParentByCondition(useList, Function.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  /**
   * Feeds processor with elements near position, starting from the ancestor two levels below the
   * scope holder and moving outward through its siblings. A true return descends into the element,
   * false skips its children. Outer and inner loops share one counter and stop at 500 visited
   * elements, which bounds the cost in long bodies.
   */
  private static void visitScopeHolderBranches(PsiElement position, @NotNull final Processor<PsiElement> processor) {
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(position);
    if (scopeHolder != null) {
      // Picks the ancestor whose grandparent is the scope holder, i.e. the element two levels
      // below the holder.
      PsiElement parent = PhpPsiUtil.getParentByCondition(position, e -> {
        PsiElement p = e.getParent();
        return p != null && p.getParent() == scopeHolder;
      });
      if (parent != null) {
        final Iterator<PsiElement> iterator = new PhpRadialSiblingIterator(parent);
        // One-element array so the anonymous visitor can update the count shared with the loop.
        final int[] count = new int[1];
        while (iterator.hasNext() && count[0] < 500) {
          iterator.next().accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
              count[0]++;
              if (processor.process(element)) {
                // Once 500 is reached the visitor stops walking, and the outer loop's check then
                // ends the iteration.
                if (count[0] < 500) {
                  super.visitElement(element);
                }
                else {
                  stopWalking();
                }
              }
            }
          });
        }
      }
    }
  }

  /**
   * True when argument already matches a condition of the enclosing match expression or a case of
   * the enclosing switch, so values already handled there are not offered again.
   */
  private static boolean isAlreadyCovered(@NotNull PsiElement element, @NotNull PhpExpectedFunctionArgument argument) {
    PsiElement parent = element.getParent();
    if (parent instanceof PhpMatchExpression) {
      final Collection<? extends PsiElement> allConditions = PhpMatchExpressionImpl.getAllConditions((PhpMatchExpression)parent);
      return ContainerUtil.exists(allConditions, condition -> argument.matches(condition));
    }
    else if (parent instanceof PhpSwitch) {
      return StreamEx.of(((PhpSwitch)parent).getAllCases())
                     .map(ControlStatement::getCondition)
                     .nonNull()
                     .anyMatch(argument::matches);
    }

    return false;
  }

  /**
   * A STATIC usage context filled from the caret's enclosing class and method.
   */
  @NotNull
  public static UsageContext getContext(@NotNull CompletionParameters parameters) {
    PhpClass phpClass = PhpPsiUtil.getParentOfClass(parameters.getPosition(), PhpClass.class);
    final UsageContext usageContext = new UsageContext(PhpModifier.State.STATIC);
    fillContextByPosition(usageContext, parameters.getPosition(), phpClass);
    return usageContext;
  }

  public static void addExpectedValues(@NotNull CompletionResultSet result,
                                       PsiElement parentElement,
                                       Stream<PhpExpectedFunctionArgument> arguments) {
    // Adds the items of expectedValues in stream order.
    expectedValues(parentElement, arguments).forEach(result::addElement);
  }

  public static StreamEx<LookupElement> expectedValues(PsiElement parentElement,
                                                       Stream<? extends PhpExpectedFunctionArgument> arguments) {
    // Each expected argument that PhpExpectedFunctionArgumentLookupElement accepts becomes an
    // item; null items are dropped and only the first item per lookup string is kept.
    return
      StreamEx.of(arguments)
              .filter(argument -> PhpExpectedFunctionArgumentLookupElement.accept(argument, parentElement))
              .map(argument -> PhpExpectedFunctionArgumentLookupElement.create(parentElement.getProject(), parentElement, argument))
              .filter(Objects::nonNull)
              .distinct(LookupElement::getLookupString);
  }

  @NotNull
  static String getCompletionActionShortcut() {
    // Shortcut text for the completion action, used in the "press again" advertisements.
    return KeymapUtil.getFirstKeyboardShortcutText(IdeActions.ACTION_CODE_COMPLETION);
  }

  private static class PhpOpeningTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      // <?php
      // ^caret^    completion should appear after php open tag
      final PsiElement prevElement = findPrevElement(parameters, result);
      // When the token before the prefix is the opening tag, "php" shown as "<?php" is the only
      // item: stopHere keeps later providers from adding to it.
      if (PhpPsiUtil.isOfType(prevElement, PhpTokenTypes.PHP_OPENING_TAG)) {
        result.addElement(LookupElementBuilder.create("php").withPresentableText("<?php"));
        result.stopHere();
      }
    }
  }

  private static class PhpGlobalCompletionProviderFacade extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      // When the case-sensitivity setting is not 2 and the prefix does not start with a capital,
      // expression items are added before classes; otherwise classes go first. Both providers
      // always run; only their order changes.
      if (CodeInsightSettings.getInstance().COMPLETION_CASE_SENSITIVE != 2 &&
          !StringUtil.isCapitalized(result.getPrefixMatcher().getPrefix())) {
        PhpExpressionGlobalCompletionProvider.INSTANCE.addCompletions(parameters, context, result);
        PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
      }
      else {
        PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
        PhpExpressionGlobalCompletionProvider.INSTANCE.addCompletions(parameters, context, result);
      }
    }
  }

  /**
   * Offers global constants, functions and imported constants and functions where an expression
   * can stand.
   */
  private static class PhpExpressionGlobalCompletionProvider extends CompletionProvider<CompletionParameters> {

    private static final PhpExpressionGlobalCompletionProvider INSTANCE = new PhpExpressionGlobalCompletionProvider();

    @Override
    public void addCompletions(@NotNull final CompletionParameters parameters,
                               @NotNull final ProcessingContext context,
                               @NotNull final CompletionResultSet result) {
      // position is the caret leaf, parent the reference, grandParent its container such as a use
      // declaration.
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final PsiElement grandParent = parent.getParent();

      boolean nsp = false;
      final PsiElement prev = position.getPrevSibling();
      // A namespace qualifier other than the global namespace blocks this provider; qualified
      // names go to PhpQualifiedFunctionAndConstantCompletionProvider.
      if (isNamespace(prev)) {
        final String fqn = getNamespace(prev, parent);
        if (fqn == null || !PhpLangUtil.isFqn(fqn) || !PhpLangUtil.isGlobalNamespaceFQN(fqn)) {
          nsp = true;
        }
      }

      // Suggestions are offered only in places where an expression can be used
      if (nsp ||
          isList(position) ||
          isForeachKeyOrValue(position) || isIssetOrUnset(position) || isClosureUse(position) ||
          isGlobal(position) ||
          !(position instanceof LeafPsiElement)) {
        return;
      }

      // nothing is suggested inside references, comments or PhpDoc
      if (parent instanceof Variable || parent instanceof ClassReference || parent instanceof MemberReference ||
          parent instanceof PhpCallableMethod || parent instanceof FunctionReference || parent instanceof PhpGoto ||
          position instanceof PsiCommentImpl || PhpPsiUtil.getParentOfClass(position, PhpDocComment.class) != null) {
        return;
      }

      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
      final boolean hasPrefix = !wrappedResult.getPrefixMatcher().getPrefix().isEmpty();
      // An automatic popup, invocation count 0, with an empty prefix adds nothing instead of
      // scanning all constants and functions.
      if (parameters.getInvocationCount() <= 0 && !hasPrefix) return;

      final boolean isUse = grandParent instanceof PhpUse;
      // Constants are added outside use statements and in "use const"; isUse also makes the
      // helpers skip special references.
      if (!isUse || PhpUseImpl.isOfConst((PhpUse)grandParent)) { // "use const" applies
        addConstantVariants(position.getProject(), getNamespaceNameForGroupUse(position), wrappedResult, parameters, isUse);
      }

      addFunctionVariants(position.getProject(), grandParent, getNamespaceNameForGroupUse(position), wrappedResult, parameters, isUse);

      // Imported constants insert as references and imported functions as calls; function imports
      // are skipped in default values, matching the default-value rule in addFunctionVariants.
      final Collection<PhpUse> uses = getUses(position);
      for (PhpUse use : uses) {
        if (PhpUseImpl.isOfConst(use)) {
          PhpLookupElement element = new PhpLookupElement(use);
          element.handler = PhpReferenceInsertHandler.getInstance();
          wrappedResult.addElement(element);
        }
        else if (PhpUseImpl.isOfFunction(use) && !isDefaultValue(grandParent)) {
          PhpLookupElement element = new PhpLookupElement(use);
          element.handler = PhpFunctionInsertHandler.getInstance();
          wrappedResult.addElement(element);
        }
      }
    }
  }

  /**
   * Offers members after "->" or "::", members of the enclosing class at bare names, and extra
   * names found by data flow.
   */
  protected static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Short name of the meta namespace, compared with PhpNamespace.getName() in isPositionInMeta.
     */
    private static final String META_NAMESPACE_NAME = PhpLangUtil.toName("\\PHPSTORM_META\\");

    /**
     * Field counterpart of PhpMethodExistsNameFinder: records the name passed to createResult so a
     * field shown to exist by an existence check can be offered.
     */
    private static final class PhpFieldExistsNameFinder extends PhpUndefinedFieldInspection.PhpFieldExistsReachingDFAnalyzer {
      private String myFoundFieldName;

      private PhpFieldExistsNameFinder(@Nullable PhpExpression classReference) {
        super(classReference, null);
      }

      // Remembers the field name found by the existence check
      @Override
      protected @Nullable PhpReachingDefinitionDFAnalyzer.Result createResult(String methodNameInsideMethodExists,
                                                                              boolean result) {
        myFoundFieldName = methodNameInsideMethodExists;
        return super.createResult(methodNameInsideMethodExists, result);
      }
    }

    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      // Parent of the caret leaf, i.e. the reference being completed.
      final PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      boolean smart = parameters.getCompletionType() == CompletionType.SMART;

      if (isNamespace(parameters.getPosition().getPrevSibling()) ||
          isForeachKeyOrValue(position) ||
          isClosureUse(position) ||
          isGlobal(position)) {
        return;
      }

      addPropertyHooksReference(position, result);

      // Shared with the wrapped result and the data-flow additions below, so names already added
      // are not repeated.
      final Set<String> addedFieldNames = new HashSet<>();
      final Set<String> addedMethodNames = new HashSet<>();

      CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapMemorableResult(
        parameters, context, result, addedFieldNames, addedMethodNames
      );

      // A bare name inside a class offers that class's methods and fields in a DYNAMIC context;
      // methods are left out in default values and in isset or unset.
      if (position instanceof ConstantReference) {
        PhpClass phpClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);

        if (phpClass != null) {
          UsageContext usageContext = new UsageContext(PhpModifier.State.DYNAMIC);
          fillContextByPosition(usageContext, position, phpClass);
          // Magic members appear on the second invocation or when the typed text starts with "__",
          // so typing "__" is enough to list them.
          boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");

          if (!includeMagic) {
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                            getCompletionActionShortcut()));
          }

          if (!isDefaultValue(position) && !isIssetOrUnset(position)) {
            wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
          }
          wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));
        }
      }
      else if (position instanceof MemberReference || position instanceof PhpCallableMethod) {
        PsiElement parent = position.getParent();

        PhpExpression classReference;

        // In a trait conflict rule the trait's methods are added; on the first invocation or in
        // smart completion nothing else follows.
        if (parent instanceof PhpTraitUseRule) {
          addTraitUseRuleMethods(result, position, (PhpTraitUseRule)parent);

          if (parameters.getInvocationCount() <= 1 || smart) {
            if (!smart) {
              result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                              getCompletionActionShortcut()));
            }
            return;
          }
        }

        // The object or class expression on the left of the operator.
        classReference = position instanceof MemberReference
                         ? ((MemberReference)position).getClassReference()
                         : ((PhpCallableMethod)position).getClassReference();

        if (classReference == null) {
          return;
        }

        PhpType phpType = classReference.getGlobalType();
        PsiFile containingFile = classReference.getContainingFile();

        // In an expression code fragment the reference's own type is widened with the types of all
        // elements the fragment resolves it to.
        if (classReference instanceof PhpReference && containingFile instanceof PhpExpressionCodeFragment) {
          phpType = new PhpType().add(phpType);
          StreamEx.of(((PhpExpressionCodeFragment)containingFile).resolve((PhpReference)classReference))
            .select(PhpTypedElement.class)
            .map(PhpTypedElement::getGlobalType)
            .forEach(phpType::add);
        }

        String name = classReference.getName();

        // When a debug runtime environment is available, its type for the named reference is
        // merged in.
        if (StringUtil.isNotEmpty(name)) {
          final PhpDebugRuntimeEnvironment runtime = PhpDebugUtil.getCurrentRuntimeEnvironment(classReference.getProject());

          if (runtime != null) {
            phpType = new PhpType().add(phpType).add(runtime.getType(name));
          }
        }

        final boolean isStatic = position instanceof MemberReference ? ((MemberReference)position).isStatic()
                                                                     : ((PhpCallableMethod)position).isStatic();
        // A callable method has no reference type, so static or dynamic follows from isStatic.
        PhpModifier.State referenceType = position instanceof MemberReference
                                          ? ((MemberReference)position).getReferenceType()
                                          : isStatic ? PhpModifier.State.STATIC : PhpModifier.State.DYNAMIC;

        UsageContext usageContext = new UsageContext(referenceType);
        usageContext.setHavePredecessorClassReference(true);

        // Each type of the reference, with parametrised parts, is handled in turn with its own
        // generic instantiation type.
        Set<String> set = phpType.getTypesWithParametrisedParts();
        boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");

        if (!includeMagic) {
          result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                          getCompletionActionShortcut()));
        }

        for (String fqn : set) {
          String genericInstantiationType = PhpGenericsBaseExtendedWithGenericTypeProvider.findGenericInstantiationType(phpType, fqn);

          usageContext.setGenericInstantiationType(genericInstantiationType);
          Project project = position.getProject();

          // For "$this" or "static" coming from a member chain, steps to the inner reference and
          // takes its first sorted type; the assert requires every member reference on the way to
          // have a class reference.
          while (classReference instanceof MemberReference &&
                 ("$this".equals(fqn) || "static".equals(fqn))) {
            classReference = ((MemberReference)classReference).getClassReference();
            assert classReference != null;
            fqn = ContainerUtil.getFirstItem(classReference.getGlobalType().getTypesSorted());
          }

          // A variable typed "$this" or "static" maps to the enclosing class; outside a class this
          // type is skipped.
          if (classReference instanceof Variable && ("$this".equals(fqn) || "static".equals(fqn))) {
            final PhpClass aClass = PhpPsiUtil.getParentOfClass(classReference, PhpClass.class);

            if (aClass == null) {
              continue;
            }

            fqn = aClass.getFQN();
          }

          // For a class-string type, the first parametrised part of the generic instantiation type
          // becomes the class whose members are offered.
          if (fqn.startsWith("\\class-string") && genericInstantiationType != null) {
            List<String> parts = PhpType.getParametrizedParts(genericInstantiationType);

            if (!parts.isEmpty()) {
              fqn = parts.get(0);
            }
          }

          final PhpIndex index = PhpIndex.getInstance(project);
          // A deque because trait users found inside the loop are appended and processed in the
          // same pass.
          Deque<PhpClass> classes = new ArrayDeque<>(findClasses(classReference, fqn, index));

          // Static access through a variable, as in $cls::, also offers classes the variable may
          // hold per inferDynamicClassReferenceFQNs.
          if (isStatic && classReference instanceof Variable) {
            for (String dynamicFQN : ClassReferenceImpl.inferDynamicClassReferenceFQNs((Variable)classReference)) {
              classes.addAll(index.getAnyByFQN(dynamicFQN));
            }
          }

          // $this always includes the enclosing class.
          if (PhpLangUtil.isThisReference(classReference)) {
            ContainerUtil.addIfNotNull(classes, PhpPsiUtil.getParentOfClass(classReference, PhpClass.class));
          }

          //noinspection ConstantConditions
          while (!classes.isEmpty()) {
            PhpClass phpClass = classes.removeFirst();

            // For a trait, the classes using it are queued so their members are offered too, and
            // recorded as trait users in the context for access filtering.
            if (phpClass.isTrait()) {
              Collection<PhpClass> users = index.getNestedTraitUsages(phpClass, null);

              classes.addAll(users);
              usageContext.setTraitUsers(new HashSet<>(users));
            }

            addMembersForClass((PhpReference)position, wrappedResult, parent, name, usageContext, includeMagic, phpClass);
          }

          // Handle anonymous classes
          if (fqn != null && fqn.startsWith("__anonymous@")) {
            // Types of the form "__anonymous@offset" resolve to the anonymous class in the same
            // file.
            PhpClass anonymousClass = findAnonymousClass(position, fqn);
            if (anonymousClass != null)
              addMembersForClass((PhpReference)position, wrappedResult, parent, name, usageContext, includeMagic, anonymousClass);
          }
        }

        // After the per-type members, data flow adds methods checked for existence and, for field
        // references, fields shown by an existence check or written on reachable paths; the name
        // sets drop repeats.
        PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
        getMethodsNamesFromDfa(classReference, addedMethodNames).forEach(wrappedResult::addElement);

        PhpFieldExistsNameFinder fieldExistsNameFinder = new PhpFieldExistsNameFinder(classReference);

        if (position instanceof FieldReference &&
            PhpUndefinedMethodInspection.performReachingDefinition(fieldExistsNameFinder, instruction) !=
            PhpUndefinedMethodInspection.Reachability.UNDEFINED) {
          final String fieldName = fieldExistsNameFinder.myFoundFieldName;

          if (fieldName != null && addedFieldNames.add(fieldName)) {
            wrappedResult.addElement(LookupElementBuilder.create(fieldName).withIcon(PhpIcons.FIELD));
          }
        }

        if (instruction != null && position instanceof FieldReference) {
          // Each field write reached from this access is offered with its type relativised to the
          // root namespace.
          PhpUndefinedFieldInspection.processReachability(classReference, null, instruction, new Ref(), new Ref(),
                                                          writeFieldRef -> {
                                                            String fieldName = writeFieldRef.getName();
                                                            if (fieldName != null && addedFieldNames.add(fieldName)) {
                                                              LookupElementBuilder lookupElement = LookupElementBuilder.create(writeFieldRef, fieldName)
                                                                .withTypeText(writeFieldRef.getGlobalType().toStringRelativized("\\"))
                                                                .withIcon(PhpIcons.FIELD);
                                                              wrappedResult.addElement(lookupElement);
                                                            }
                                                          });
        }

        // Static access that is not on $this also offers "class", as in Foo::class, when the
        // project supports that feature.
        if (usageContext.getState().isStatic() &&
            !usageContext.isThis() &&
            PhpLanguageFeature.CLASS_NAME_CONST.isSupported(position.getProject())) {
          wrappedResult.addElement(LookupElementBuilder.create("class"));
        }
      }
    }

    /**
     * Offers "set" and "get" for parent::$prop:: inside a property hook when the project supports
     * property hooks: the reference's class part must be a field reference whose own class part is
     * the "parent" class reference.
     */
    private static void addPropertyHooksReference(PsiElement position, CompletionResultSet result) {
      if (!PhpLanguageFeature.PROPERTY_HOOKS.isSupported(position.getProject())) {
        return;
      }
      MemberReference reference = ObjectUtils.tryCast(position, MemberReference.class);
      if (reference == null) {
        return;
      }
      FieldReference parentFieldReference = ObjectUtils.tryCast(reference.getClassReference(), FieldReference.class);
      if (parentFieldReference == null) {
        return;
      }
      ClassReference parentReference = ObjectUtils.tryCast(parentFieldReference.getClassReference(), ClassReference.class);
      if (parentReference == null || !"parent".equals(parentReference.getName())) {
        return;
      }
      if (PhpPsiUtil.getParentByCondition(reference, PhpPropertyHook.INSTANCEOF, PhpClass.INSTANCEOF) == null) {
        return;
      }
      PhpPropertyHookCallInsertHandler handler =
        new PhpPropertyHookCallInsertHandler();
      result.addAllElements(ContainerUtil.map(List.of("set", "get"),
                                              hookName -> createPropertyHookLookupElement(handler, hookName)));
    }

    /**
     * Adds one class's members. The access filter is the current class, or, outside a class for a
     * reference named "this", the classes resolveCurrentScope finds with private access. Methods
     * are skipped in default values, multi-assignment targets and when the parent is a variable
     * not preceded by "{"; fields are skipped for method and callable references; enum cases are
     * added for a class constant reference on an enum.
     */
    private static void addMembersForClass(PhpReference position,
                                           CompletionResultSetWrapper result,
                                           PsiElement parent,
                                           String name,
                                           UsageContext context,
                                           boolean includeMagic,
                                           PhpClass c) {
      PhpClass currentClass = PhpClassImpl.getContainingClass(position);
      boolean resolveThis = (currentClass == null && "this".equals(name));

      Collection<PhpClass> classesForAccess =
        resolveThis
        ? PhpAnnotatorVisitor.resolveCurrentScope(position, PhpModifier.Access.PRIVATE)
        : ContainerUtil.createMaybeSingletonList(currentClass);

      context.setClassesForAccessFilter(classesForAccess);
      context.setTargetObjectClass(c);
      context.setThis("this".equals(name));
      context.setStaticOrSelfKeyword("static".equals(name) || "self".equals(name));

      if (!isDefaultValue(position) &&
          !VariableImpl.inMultiAssignment(parent) &&
          !(parent instanceof Variable && !PhpPsiUtil.isOfType(position.getPrevSibling(), PhpTokenTypes.chLBRACE))) {

        // In a meta file every method is offered, without the magic filter.
        if (isPositionInMeta(position)) {
          result.addAllElements(ContainerUtil.map(c.getMethods(), method -> createMethodLookupElement(context, method)));
        } else {
          // Includes methods contributed by generic mixins
          Collection<LookupElement> methodElements = getMethodLookupElements(context, includeMagic, c);
          // Otherwise methods come from the hierarchy walk, generic mixins included.
          result.addAllElements(methodElements);
        }
      }

      if (!(position instanceof MethodReference) && !(position instanceof PhpCallableMethod)) {
        // Fields contributed by generic mixins need a walk over the hierarchy
        if (context.getGenericInstantiationType() != null && c.hasGenericMixins()) {
          // Generic mixins add fields only through the hierarchy walk, so it runs when an
          // instantiation type exists and the class has such mixins; otherwise getFields is used.
          Collection<LookupElement> fieldElements = getFieldLookupElements(context, includeMagic, c);
          result.addAllElements(fieldElements);
        }
        else {
          result.addAllElements(PhpVariantsUtil.getLookupItems(c.getFields(), includeMagic, context));
        }
      }

      if (position instanceof ClassConstantReference && c.isEnum()) {
        for (PhpEnumCase enumCase : c.getEnumCases()) {
          result.addElement(PhpVariantsUtil.getLookupItem(enumCase, context));
        }
      }
    }

    /**
     * Walks methods of c and its hierarchy, including generic mixins for the instantiation type,
     * into allMethods through the collecting processor, then turns the collected methods into
     * items. The HashSet gives no fixed order.
     */
    private static @NotNull Collection<LookupElement> getMethodLookupElements(UsageContext context,
                                                                              boolean includeMagic,
                                                                              PhpClass c) {
      Collection<LookupElement> methodElements = new HashSet<>();

      Map<String, Method> allMethods = new HashMap<>();
      PhpClassHierarchyUtils.HierarchyMethodProcessor methodsProcessor = PhpClassImpl.getCollectingMethodProcessor(allMethods);

      PhpClassHierarchyUtils.processMethodsWithGenericMixins(c, c,
                                                             (method, subClass, baseClass) -> collectHierarchyMethod(
                                                               methodsProcessor, context, methodElements, includeMagic,
                                                               method, subClass, baseClass),
                                                             false, true, context.getGenericInstantiationType());

      methodElements.addAll(PhpVariantsUtil.getLookupItems(allMethods.values(), includeMagic, context));

      return methodElements;
    }

    /**
     * Each field met in the hierarchy walk, generic mixins included, becomes an item through a
     * one-element call to getLookupItems.
     */
    private static @NotNull Collection<LookupElement> getFieldLookupElements(UsageContext context,
                                                                             boolean includeMagic,
                                                                             PhpClass phpClass) {
      Collection<LookupElement> fieldElements = new HashSet<>();

      PhpClassHierarchyUtils.processFieldsWithGenericMixins(phpClass, phpClass,
                                                            (fieldItem, subClass, baseClass) -> addHierarchyFieldLookupElement(
                                                              fieldElements, includeMagic, context,
                                                              fieldItem, subClass, baseClass),
                                                            false, true, context.getGenericInstantiationType());

      return fieldElements;
    }

    /**
     * With a class part in the rule, only methods of that resolved trait are offered; without one,
     * methods of every trait the rule names, looked up by FQN.
     */
    private static void addTraitUseRuleMethods(@NotNull final CompletionResultSet result,
                                               @NotNull final PsiElement position,
                                               @NotNull final PhpTraitUseRule traitUseRule) {
      final ClassReference traitReference = getTraitReference(traitUseRule);
      final PhpClass phpClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);

      if (traitReference != null) {
        PsiElement trait = traitReference.resolve();
        if (trait instanceof PhpClass && ((PhpClass)trait).isTrait()) {
          addTraitMethods(result, phpClass, (PhpClass)trait);
        }
      }
      else {
        final PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

        for (final String traitName : traitUseRule.getTraitNames()) {
          for (final PhpClass trait2 : phpIndex.getTraitsByFQN(traitName)) {
            addTraitMethods(result, phpClass, trait2);
          }
        }
      }
    }

    /**
     * Trait methods are filtered as seen from the using class in a PARENT context, with no magic
     * members.
     */
    private static void addTraitMethods(@NotNull final CompletionResultSet result,
                                        @Nullable final PhpClass phpClass,
                                        @NotNull final PhpClass trait) {
      final UsageContext usageContext = new UsageContext(PhpModifier.State.PARENT);
      usageContext.setClassForAccessFilter(phpClass);
      usageContext.setTargetObjectClass(trait);
      result.addAllElements(PhpVariantsUtil.getLookupItems(trait.getMethods(), false, usageContext));
    }

    /**
     * True when the topmost namespace has the meta name and the original file is a meta file.
     */
    private static boolean isPositionInMeta(@NotNull final PhpReference position) {
      final PhpNamespace namespace = PsiTreeUtil.getTopmostParentOfType(position, PhpNamespace.class);
      return namespace != null && META_NAMESPACE_NAME.equals(namespace.getName()) &&
             PhpParameterBasedTypeProvider.isMeta(position.getOriginalElement().getContainingFile().getOriginalFile());
    }

    /** A property hook ("set" or "get") of the parent's property, inserted with its call parentheses. */
    private static LookupElement createPropertyHookLookupElement(InsertHandler<LookupElement> handler, String hookName) {
      return LookupElementBuilder.create(hookName).withInsertHandler(handler);
    }

    /** In a meta file each method is offered as it is, with the context's access filter. */
    private static LookupElement createMethodLookupElement(UsageContext context, Method method) {
      return PhpVariantsUtil.getLookupItem(method, context);
    }

    /** Each method of the hierarchy goes to the collecting processor (one per name); true keeps the walk going. */
    private static boolean collectHierarchyMethod(PhpClassHierarchyUtils.HierarchyMethodProcessor methodsProcessor,
                                                  UsageContext context,
                                                  Collection<LookupElement> methodElements,
                                                  boolean includeMagic,
                                                  Method method,
                                                  PhpClass subClass,
                                                  PhpClass baseClass) {
      // Delegates to the collecting processor; its return value decides whether the walk
      // continues.
      return methodsProcessor.process(method, subClass, baseClass);
    }

    private static boolean addHierarchyFieldLookupElement(Collection<LookupElement> fieldElements,
                                                          boolean includeMagic,
                                                          UsageContext usageContext,
                                                          Field member,
                                                          PhpClass subClass,
                                                          PhpClass baseClass) {
      // Returns true so the walk visits every field.
      fieldElements.addAll(PhpVariantsUtil.getLookupItems(Collections.singleton(member), includeMagic, usageContext));
      return true;
    }
  }

  /**
   * Offers classes, interfaces, traits, enums, imports and type keywords at class-reference
   * positions, shaped by the usage context.
   */
  private static class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Offers traits imported by the surrounding use when typing the class part of a method
     * reference that has none yet, or a class after "insteadof"; after "insteadof" the trait named
     * on the left is skipped.
     */
    private static void addTraitUseRuleTraits(@NotNull CompletionResultSet result, @NotNull PsiElement position, @NotNull PhpTraitUseRule traitUseRule) {
      boolean methodReference = position instanceof MethodReference && !(position.getFirstChild() instanceof ClassReference);
      boolean classReference = PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(position, true), PhpTokenTypes.kwINSTEADOF);
      if (methodReference || classReference) {
        String traitToSkip = null;
        if (classReference) {
          ClassReference traitReference = PhpCompletionContributor.getTraitReference(traitUseRule);
          if (traitReference != null) {
            traitToSkip = traitReference.getName();
          }
        }

        PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

        ClassUsageContext usageContext = methodReference ? ClassUsageContext.STATIC : new ClassUsageContext(false);
        usageContext.setInClassUse(true);

        final PhpUseList useList = PhpUseImpl.getUseList(traitUseRule);
        if (useList != null) {
          for (PhpUse use : useList.getDeclarations()) {
            if (classReference && use.getName().equals(traitToSkip)) {
              continue;
            }
            PhpReference reference = use.getTargetReference();
            String traitName = reference != null ? reference.getFQN() : null;
            if (traitName == null) {
              continue;
            }
            // simple name - take trait by fqn
            if (use.getName().equals(PhpLangUtil.toShortName(traitName))) {
              Collection<PhpClass> traits = phpIndex.getTraitsByFQN(traitName);
              for (PhpClass phpClass : traits) {
                PhpLookupElement lookupItem = PhpVariantsUtil.getLookupItemForClass(phpClass, usageContext);
                if (lookupItem != null) {
                  result.addElement(lookupItem);
                }
              }
            }
            // alias - take trait from "use" part by alias
            else {
              PhpLookupElement element = new PhpLookupElement(use);
              element.handler = PhpVariantsUtil.getInsertHandlerForClassContext(usageContext);
              result.addElement(element);
            }
          }
        }

      }
    }

    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext processingContext,
                                  @NotNull CompletionResultSet result) {
      // The reference holding the caret; a type-declaration wrapper is skipped so the property and
      // constant checks see the declaration.
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      PsiElement parent = position != null ? position.getParent() : null;
      if (parent instanceof PhpTypeDeclaration) {
        parent = parent.getParent();
      }
      // Property types need TYPED_PROPERTIES and a class that is not an interface; class constant
      // types need TYPED_CLASS_CONSTANTS.
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLASS_FIELDS) && (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(position.getProject()) || isInInterface(position))) {
        return;
      }

      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLASS_CONSTANTS) &&
          !PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(position.getProject())) {
        return;
      }

      boolean smart = parameters.getCompletionType() == CompletionType.SMART;

      // In a trait use rule only traits are offered on the first invocation or in smart
      // completion.
      if (parent instanceof PhpTraitUseRule) {
        addTraitUseRuleTraits(result, position, (PhpTraitUseRule) parent);

        if (parameters.getInvocationCount() <= 1 || smart) {
          if (!smart) {
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                            PhpCompletionContributor.getCompletionActionShortcut()));
          }
          return;
        }
      }


      // Only class references, constant references, PhpDoc types and references, and @method types
      // are handled.
      if (!(position instanceof ClassReference) &&
          !(position instanceof ConstantReference) &&
           !(position instanceof PhpDocType) &&
          !(position instanceof PhpDocRef) &&
          !isSuitableForPhpDocMethodType(position)) {
        return;
      }

      if (isList(position) || isForeachKeyOrValue(position) || isIssetOrUnset(position) || isClosureUse(position) ||
          isGlobal(position)) {
        return;
      }

      // Function and constant imports are left to other providers.
      if (parent instanceof PhpUse && (PhpUseImpl.isOfFunction((PhpUse) parent) || PhpUseImpl.isOfConst((PhpUse) parent))) {
        return;
      }

      // A second non-smart invocation replaces the specific usage context with a plain one built
      // with false.
      ClassUsageContext context = position instanceof ClassReference? PhpCompletionUtil.getUsageContext((ClassReference) position) :
                                  new ClassUsageContext(position instanceof ConstantReference);
      if (parameters.getInvocationCount() > 1 && !smart) {
        context = new ClassUsageContext(false);
      }

      // nsp is true after a namespace qualifier or inside a grouped import.
      boolean nsp = isNamespace(parameters.getPosition().getPrevSibling()) || getNamespaceNameForGroupUse(position) != null;
      // Restricted lists keep only classes passing filterByNamespace. Example: a first invocation
      // with an empty prefix is restricted; a first invocation with prefix "Fo" and no qualifier
      // is not; a later non-smart invocation never is.
      boolean restrict = smart || parameters.getInvocationCount() <= 1
                                  && (nsp || result.getPrefixMatcher().getPrefix().isEmpty());

      if (restrict && !smart) {
        result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.global.variants",
                                                        PhpCompletionContributor.getCompletionActionShortcut()));
      }

      CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, processingContext, result);

      PhpClass currentClass = (PhpClass) PhpPsiUtil.getParentByCondition(parent, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);

      // Without a namespace qualifier, type keywords, PhpDoc types and imported names are added
      // first; imports are left out inside PhpUnit tags.
      if (!nsp) {
        PhpTypeDeclaration typeDeclaration = ObjectUtils.tryCast(position.getParent(), PhpTypeDeclaration.class);
        if (typeDeclaration != null) {
          boolean superClassExists = currentClass != null && !currentClass.getSuperClasses().isEmpty();
          addTypeDeclarations(position.getProject(), result, typeDeclaration, currentClass, superClassExists);
        }

        if (position instanceof PhpDocType ||
            (position instanceof ClassReference && (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocMethodType) ||
                                                    isSuitableForPhpDocMethodType(position)))) {
          addPhpDocTypes(result);
        }

        if (!PhpUnitUtil.isInPhpUnitTag(position)) {
          addUsedClassesAndNamespaces(wrappedResult, position, context);
        }
      }

      addClassesContextAware(nsp, position, parameters, context, wrappedResult, restrict);

      Project project = position.getProject();
      // parent, self and static are offered after new, or in static or generic contexts outside
      // declarations, use statements and PhpDoc types.
      if (!nsp && (context.isInNew() || (context.isGeneric() || context.isStatic()) && !(parent instanceof PhpUse) &&
                                        !(parent instanceof Parameter) &&
                                        !(parent instanceof Function) &&
                                        !(parent instanceof PhpReturnType) &&
                                        !context.isInTypeDeclaration() &&
                                        !(position instanceof PhpDocType) &&
                                        !(position instanceof PhpDocRef) &&
                                        !PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocMethodType) &&
                                        !isSuitableForPhpDocMethodType(position))) {
        // Their type is the superclass FQN for parent and the current class FQN for self and
        // static, or null outside a class.
        wrappedResult.addElement(getBindingKeyword("parent", context, project, currentClass != null ? currentClass.getSuperFQN() : null));
        wrappedResult.addElement(getBindingKeyword("self", context, project, currentClass != null ? currentClass.getFQN() : null));
        wrappedResult.addElement(getBindingKeyword("static", context, project, currentClass != null ? currentClass.getFQN() : null));
      }
    }

    /**
     * Class imports are offered when their target resolves to no class, such as a namespace
     * import, or to one that shouldAddElement accepts.
     */
    private static void addUsedClassesAndNamespaces(@NotNull CompletionResultSetWrapper wrappedResult,
                                                    @NotNull PsiElement position,
                                                    @NotNull ClassUsageContext context) {
      for (PhpUse use : getUses(position)) {
        if (use != null && !PhpUseImpl.isOfFunction(use) && !PhpUseImpl.isOfConst(use)) {
          PhpClass aClass = getClass(use);
          if (aClass == null || shouldAddElement(position, context, aClass)) {
            wrappedResult.addElement(createLookupElement(context, use));
          }
        }
      }
    }

    /**
     * Uses an FQN-aware prefix matcher when no qualifier is written and FQCN completion is on.
     * Overflow is reported when addVariants hits the limit or, for static or generic contexts,
     * when the extra class-element pass does; because of ||, that pass runs only if the first one
     * finished.
     */
    private static void addClassesContextAware(boolean nsp,
                                               @NotNull PsiElement position,
                                               @NotNull CompletionParameters parameters,
                                               @NotNull ClassUsageContext context,
                                               @NotNull CompletionResultSetWrapper result,
                                               boolean restrict) {
      PrefixMatcher matcher = result.getPrefixMatcher();
      PrefixMatcher prefixMatcher = !nsp && PhpVariantsUtil.fqcnCompletionEnabled() ? new PhpFqnPrefixMatcher(matcher) : matcher;
      PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

      Predicate<PhpClass> predicate =
        phpClass -> PhpVariantsUtil.lookupItemForClassAvailable(phpClass, context) &&
                    shouldAddElement(position, context, phpClass) &&
                    filterByNamespace(phpClass, restrict, position, parameters, nsp);

      if (addVariants(context, prefixMatcher, phpIndex, predicate,
                      phpClass -> addLookupElement(phpClass, context, position, result)) ||
          ((context.isStatic() || context.isGeneric()) &&
           addClassElements(position, context, result, prefixMatcher, phpIndex, predicate))) {
        handleOverflow(result.getResult());
      }
    }

    /**
     * Outside PhpDoc and use statements, a second pass adds class-element variants of classes,
     * interfaces and traits; returns true if the limit stopped it, false when skipped.
     */
    private static boolean addClassElements(@NotNull PsiElement position,
                                            @NotNull ClassUsageContext context,
                                            @NotNull CompletionResultSetWrapper result,
                                            PrefixMatcher prefixMatcher,
                                            PhpIndex phpIndex,
                                            Predicate<PhpClass> predicate) {
      if (PhpPsiUtil.getParentOfClass(position, PhpDocComment.class) == null && PhpPsiUtil.getParentOfClass(position, PhpUse.class) == null) {
        // not inside a PHPDoc comment or a "use" statement
        return addAllClasses(prefixMatcher, phpIndex, new PhpCompletionUtil.LimitedProcessor<>(predicate, phpClass -> {
          PhpLookupElement element = PhpVariantsUtil.getLookupItemForClass(phpClass, context);
          if (element != null) {
            result.addElement(element.createClassElement());
          }
        }));
      }
      return false;
    }

    /**
     * Chooses kinds by context: instanceof and extends take classes then interfaces, implements
     * interfaces then classes, new and attributes classes only, class use traits only, anything
     * else all three. Returns true when a pass stopped early, and a stopped pass skips the next
     * one.
     */
    private static boolean addVariants(@NotNull ClassUsageContext context,
                                       @NotNull PrefixMatcher prefixMatcher,
                                       PhpIndex phpIndex,
                                       Predicate<PhpClass> predicate,
                                       Consumer<PhpClass> adder) {
      PhpCompletionUtil.LimitedProcessor<PhpClass> processor = new PhpCompletionUtil.LimitedProcessor<>(predicate, adder);
      if (context.isInInstanceof() || context.isInExtends()) {
        boolean result = !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.CLASS, prefixMatcher, processor);
        return result || !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.INTERFACE, prefixMatcher, processor);
      }
      if (context.isInImplements()) {
        return !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.INTERFACE, prefixMatcher, processor) ||
               !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.CLASS, prefixMatcher, processor);
      }
      if (context.isInNew() || context.isInAttribute()) {
        return !PhpCompletionUtil.addClasses(phpIndex, prefixMatcher, predicate, adder);
      }
      if (context.isInClassUse()) {
        return !PhpCompletionUtil.addTraits(phpIndex, prefixMatcher, predicate, adder);
      }

      return addAllClasses(prefixMatcher, phpIndex, processor);
    }

    /**
     * Classes, then interfaces, then traits through one shared processor; each pass runs only if
     * the previous one finished.
     */
    private static boolean addAllClasses(@NotNull PrefixMatcher prefixMatcher, PhpIndex phpIndex, PhpCompletionUtil.LimitedProcessor<PhpClass> processor) {
      boolean result = !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.CLASS, prefixMatcher, processor);
      result = result || !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.INTERFACE, prefixMatcher, processor);
      return result || !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.TRAIT, prefixMatcher, processor);
    }

    /**
     * When restrict is set, the class must lie in the written namespace, read from the preceding
     * sibling only for a PhpDoc reference. Unrestricted lists accept every class.
     */
    private static boolean filterByNamespace(PhpClass element,
                                             boolean restrict,
                                             PsiElement position,
                                             CompletionParameters parameters,
                                             boolean nsp) {
      if (restrict) {
        PsiElement prev = position instanceof PhpDocRef ? parameters.getPosition().getOriginalElement().getPrevSibling() : null;
        String namespaceName = nsp ? getNamespace(prev, position) : null;
        return PhpCompletionUtil.hasNamespace(namespaceName, false, element);
      }
      return true;
    }

    /**
     * Context rules: attributes need root attributes applicable to the target declaration;
     * instanceof takes classes, interfaces and enums; extends takes non-final classes or
     * interfaces, or interfaces and classes inside an interface; implements takes interfaces or
     * classes; new needs an accessible constructor; class use takes traits only; anything else
     * takes classes, interfaces, enums, and traits outside type declarations.
     */
    private static boolean shouldAddElement(@NotNull PsiElement position, @NotNull ClassUsageContext context, @Nullable PhpClass aClass) {
      if (aClass == null) {
        return false;
      }
      PhpClass current = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
      if (context.isInAttribute()) {
        List<PhpAttribute> rootAttributes = PhpClassCantBeUsedAsAttributeInspection.rootAttributes(aClass).collect(Collectors.toList());
        if (rootAttributes.isEmpty()) {
          return false;
        }
        PsiElement attributeList = PhpPsiUtil.getParentOfClass(position, PhpAttributesList.class);
        return attributeList == null ||
               PhpInapplicableAttributeTargetDeclarationInspection.getInapplicableDeclarationName(attributeList.getParent(), rootAttributes) == null;
      }
      if (context.isInInstanceof()) {
        return PhpCompletionContributor.shouldAddClass(aClass, context, current) ||
               shouldAddInterface(aClass, context, position) ||
               PhpCompletionContributor.shouldAddEnum(aClass, context);
      }
      if (context.isInExtends()) {
        if (current != null && current.isInterface()) {
          return shouldAddInterface(aClass, context, position) || PhpCompletionContributor.shouldAddClass(aClass, context, current);
        }
        return !aClass.isFinal() &&
               (PhpCompletionContributor.shouldAddClass(aClass, context, current) || shouldAddInterface(aClass, context, position));
      }
      if (context.isInImplements()) {
        return shouldAddInterface(aClass, context, position) || PhpCompletionContributor.shouldAddClass(aClass, context, current);
      }
      if (context.isInNew()) {
        Method constructor = aClass.getConstructor();
        return (constructor == null || PhpAnnotatorVisitor.constructorAccessibleInContext(constructor, current)) &&
               PhpCompletionContributor.shouldAddClass(aClass, context, current);
      }
      if (context.isInClassUse()) {
        return aClass.isTrait();
      }
      return PhpCompletionContributor.shouldAddClass(aClass, context, current) ||
             shouldAddInterface(aClass, context, position) ||
             PhpCompletionContributor.shouldAddEnum(aClass, context) ||
             !context.isInTypeDeclaration() && aClass.isTrait();
    }

    @NotNull
    private static PhpLookupElement createLookupElement(@NotNull ClassUsageContext context, @NotNull PhpUse use) {
      PhpLookupElement lookupElement = new PhpLookupElement(use);
      if (PhpUseImpl.resolvesToClass(use)) {
        lookupElement.handler = PhpVariantsUtil.getInsertHandlerForClassContext(context);
      }
      else {
        lookupElement.handler = PhpNamespaceInsertHandler.getInstance();
      }
      return lookupElement;
    }

    @Nullable
    private static PhpClass getClass(@Nullable PhpUse phpUse) {
      if (phpUse != null) {
        PhpReference reference = phpUse.getTargetReference();
        return reference != null
               ? (PhpClass)reference.resolveGlobal(false).stream().filter(PhpClass.class::isInstance).findAny().orElse(null)
               : null;
      }
      return null;
    }

    /**
     * Rejects non-interfaces, interfaces already in the class's implements list, and in extends
     * the interface itself or one already extended. "\iterable" is refused in extends, implements,
     * static access and use. In implements and extends the reference's grandparent is taken to be
     * the declaring class.
     */
    private static boolean shouldAddInterface(@NotNull PhpClass anInterface, @NotNull ClassUsageContext context, @NotNull PsiElement position) {
      if (!anInterface.isInterface()) {
        return false;
      }
      if (context.isInImplements()) {
        PhpClass aClass = (PhpClass)position.getParent().getParent();
        if (containsReferenceToInterface(aClass.getImplementsList().getReferenceElements(), anInterface)) {
          return false;
        }
      }
      else if (context.isInExtends()) {
        PhpClass extendingInterface = (PhpClass)position.getParent().getParent();
        if (PhpLangUtil.equalsClassNames(extendingInterface.getFQN(), anInterface.getFQN()) ||
            containsReferenceToInterface(extendingInterface.getExtendsList().getReferenceElements(), anInterface)) {
          return false;
        }
      }
      // "iterable" is a pseudo-type: it cannot be extended, implemented, imported or used statically
      if (!isNotIterable(anInterface) &&
          (context.isInExtends() || context.isStatic() || context.isInImplements() || position.getParent() instanceof PhpUse)) {
        return false;
      }
      return true;
    }

    private static boolean containsReferenceToInterface(@NotNull Collection<ClassReference> classReferences, @NotNull PhpClass anInterface) {
      String interfaceFQN = anInterface.getFQN();
      return ContainerUtil.exists(classReferences, classReference -> PhpLangUtil.equalsClassNames(classReference.getFQN(), interfaceFQN));
    }

    /**
     * Adds a class item, marked not applicable when canBeReferencedAsSuperClass rejects it, so it
     * is still listed but flagged.
     */
    private static void addLookupElement(@NotNull PhpClass aClass,
                                         @NotNull ClassUsageContext context,
                                         @NotNull PsiElement position,
                                         @NotNull CompletionResultSetWrapper result) {
      PhpLookupElement lookupElement = PhpVariantsUtil.getLookupItemForClass(aClass, context);
      if (lookupElement == null) {
        return;
      }
      if (!canBeReferencedAsSuperClass(aClass, position)) {
        lookupElement.setNotApplicable();
      }
      result.addElement(lookupElement);
    }

    /**
     * Implements lists take interfaces only; extends lists take the same kind as the declaring
     * type, so an interface extends interfaces and a class extends classes.
     */
    private static boolean canBeReferencedAsSuperClass(@NotNull PhpClass aClass, @NotNull PsiElement position) {
      PsiElement parent = position.getParent();
      if (parent instanceof ImplementsList) {
        return aClass.isInterface();
      }
      if (parent instanceof ExtendsList) {
        PsiElement classDeclaration = parent.getParent();
        if (classDeclaration instanceof PhpClass) {
          return ((PhpClass)classDeclaration).isInterface() == aClass.isInterface();
        }
      }
      return true;
    }

    /**
     * False only for the FQN "\iterable".
     */
    private static boolean isNotIterable(@NotNull PhpClass anInterface) {
      return !PhpLangUtil.equalsClassNames(anInterface.getFQN(), "\\iterable");
    }

    /**
     * Bold keyword item typed with fqn; after new it uses the constructor insert handler,
     * otherwise the static one.
     */
    private static LookupElement getBindingKeyword(@NotNull String keyword,
                                                   @NotNull ClassUsageContext context,
                                                   @NotNull Project project,
                                                   @Nullable @NlsSafe String fqn) {
      PhpType type = new PhpType().add(fqn);
      InsertHandler handler = context.isInNew() ? PhpClassConstructorInsertHandler.getInstance() : PhpClassStaticInsertHandler.getInstance();
      PhpLookupElement element = PhpLookupElement.createKeywordLookupElement(keyword, PhpClassIndex.KEY, PhpIcons.STATIC_CLASS, type, project, handler);
      element.bold = true;
      return element;
    }
  }

  /**
   * Offers tag names, parameter and variable names, class members and references inside PhpDoc
   * comments.
   */
  private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * These tags are still offered but struck out in the list.
     */
    private static final Collection<String> DEPRECATED_DOC_TAGS =
      Set.of("@expectedException", "@expectedExceptionMessage", "@expectedExceptionCode", "@expectedExceptionMessageRegExp");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PhpDocComment docComment = PhpPsiUtil.getParentOfClass(position, PhpDocComment.class);
      PhpDocTag docTag = PhpPsiUtil.getParentOfClass(position, PhpDocTag.class);
      if (docComment == null) {
        return;
      }
      // The documented element follows the comment; a group statement is replaced by its first
      // child.
      PhpPsiElement next = docComment.getNextPsiSibling();
      if (next instanceof GroupStatement) {
        next = next.getFirstPsiChild();
      }
      // Parent is neither the comment nor a tag: either a variable slot, which gets names, or a
      // tag value, which gets references. The final else handles tag names.
      if (!(parent instanceof PhpDocComment) && !(parent instanceof PhpDocTag)) {
        if (!(parent instanceof PhpDocVariable) && !isSuitableForPhpDocVariable(position)) {
          // After "Class::" outside test tags the class's members are offered; in other non-test
          // tags classes and functions, plus constants for @see.
          if (!PhpUnitUtil.isPhpUnitTag(docTag) && PhpCompletionContributor.afterPhpDocRefAndStaticModifier(position, parent)) {
            result.addAllElements(PhpCompletionContributor.collectMembersOfClassByDocRef(parameters, result, position, parent, true));
          }
          else if (docTag != null && !PhpUnitUtil.isPhpUnitTag(docTag)) {
            PhpCompletionContributor.addClassesAndFunctions(parameters, context, result);
            if ("@see".equals(docTag.getName())) {
              CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
              PhpCompletionContributor.addConstantVariants(position.getProject(),
                                                           PhpCompletionContributor.getNamespace(position.getPrevSibling(), parent),
                                                           wrappedResult, parameters, false);
            }
          }
        }
        else {
          // The "$", "${" or "{$" sigil is dropped from the prefix before names are matched.
          result = PhpCompletionContributor.patchResultIfNeeded(result);
          if (next instanceof Function) {
            // suggest parameters that have no doc tag yet
            for (Parameter p : ((Function)next).getParameters()) {
              // Only parameters with no @param tag yet are suggested.
              if (p.getDocTag() == null) {
                PhpLookupElement item = PhpVariantsUtil.getLookupItem(p, null);
                item.handler = PhpDocVariableInsertHandler.getInstance();
                result.addElement(item);
              }
            }
          }
          else if (next != null) {
            // For other documented elements, variables are collected with a bounded walk:
            // visitElement counts visits and keeps named parents of variable tokens, while
            // visitPhpElement descends only below 100 visits and 10 items and never into group
            // statements, so bodies are not searched.
            Collection<LookupElement> elements = new SmartList<>();
            // collect variables of the documented element, with bounded traversal
            next.accept(new PhpElementVisitor() {
              int visited;

              @Override
              public void visitElement(@NotNull PsiElement element) {
                visited++;
                if (PhpPsiUtil.isOfType(element, PhpTokenTypes.VARIABLE)) {
                  PsiElement variableParent = element.getParent();
                  if (variableParent instanceof PhpNamedElement) {
                    PhpLookupElement lookupElement = PhpVariantsUtil.getLookupItem((PhpNamedElement)variableParent, null);
                    lookupElement.handler = PhpVariableInsertHandler.getInstance();
                    elements.add(lookupElement);
                  }
                }
              }

              @Override
              public void visitPhpElement(PhpPsiElement element) {
                if (visited < 100 && elements.size() < 10 && !(element instanceof GroupStatement)) {
                  element.acceptChildren(this);
                }
              }
            });
            result.addAllElements(elements);
          }
        }
      }
      else {
        // Tag names for the documented element.
        addDocTagLookupElements(result, parent, docComment, next, position, parameters.getOriginalPosition());
      }
    }

    private static void addDocTagLookupElements(@NotNull CompletionResultSet result,
                                                PsiElement parent,
                                                PhpDocComment docComment,
                                                PhpPsiElement next,
                                                PsiElement position,
                                                @Nullable PsiElement originalPosition) {
      Collection<String> applicableTags = getApplicableDocTags(next, originalPosition);
      PhpDocTag docTag = PhpPsiUtil.getParentOfClass(position, PhpDocTag.class);
      boolean startOfInlineDocTag = docTag != null &&
                                    PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docTag, true), PhpDocTokenTypes.DOC_LBRACE);
      boolean at = parent instanceof PhpDocTag;
      for (String applicableTag : applicableTags) {
        if (startOfInlineDocTag && !PhpCompletionContributor.possibleInlineDocTags.contains(applicableTag)) {
          continue;
        }
        result.addElement(createDocTagLookup(at, applicableTag));
      }
      if (next instanceof Function && (!startOfInlineDocTag || PhpCompletionContributor.possibleInlineDocTags.contains("@param"))) {
        addMissingParamDocTagElements(result, docComment, (Function)next, at);
      }
    }

    private static boolean isSuitableForPhpDocVariable(PsiElement position) {
      if (position.getPrevSibling() == null) {
        PsiElement parent = position.getParent();
        if (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocType)) {
          return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent, true), PhpDocTokenTypes.DOC_TAG_NAME) &&
                 !PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(parent, true), PhpDocElementTypes.phpDocVariable);
        }
        else if (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocTagValue)) {
          PhpPsiElement prevSibling = ((PhpPsiElement)parent).getPrevPsiSibling();
          if (prevSibling instanceof PhpDocType) {
            PsiElement gParent = parent.getParent();
            if (gParent instanceof PhpDocParamTag && ((PhpDocParamTag)gParent).getFirstPsiChild() == prevSibling) {
              return true;
            }
          }
        }
      }
      return false;
    }

    private static Collection<String> getApplicableDocTags(PhpPsiElement next, PsiElement originalPosition) {
      Collection<String> result = new ArrayList<>();
      if (next instanceof PhpClass klass) {
        Collections.addAll(result, classtags);
        if (PhpUnitUtil.isTestClass(klass, false)) {
          Collections.addAll(result, phpunittags);
        }
        if (klass.isTrait()) {
          Collections.addAll(result, traitSpecificDocTags);
        }
      }
      else if (next instanceof Function) {
        Collections.addAll(result, functags);
        if ((next instanceof Method) && PhpUnitUtil.isTestMethod((Method)next)) {
          Collections.addAll(result, phpunittags);
        }
      }
      else if (PhpInjectionUtil.getLargestStringLiteral(next) != null) {
        result.add("@lang");
      }
      else {
        Collections.addAll(result, vartags);
      }
      Collections.addAll(result, everywheretags);

      if (originalPosition != null) {
        final String originalPositionText = originalPosition.getText();
        // Custom tags from every file in all scope; the callback returns true so every file is
        // processed.
        PhpFlatCollectionIndexBase.processValues(
          PhpDocTagNameIndex.KEY,
          (file, customTags) -> {
            for (String customTag : customTags) {
              // Only names starting with "@" are kept, and the text at the caret is left out,
              // ignoring case, so the tag being typed is not offered back.
              if (!customTag.equalsIgnoreCase(originalPositionText) && customTag.startsWith("@")) {
                result.add(customTag);
              }
            }
            return true;
          },
          GlobalSearchScope.allScope(originalPosition.getProject())
        );
      }
      return result;
    }

    private static void addMissingParamDocTagElements(final @NotNull CompletionResultSet result,
                                                      PhpDocComment docComment,
                                                      Function next,
                                                      boolean at) {
      Set<String> actualDocParamNames = ContainerUtil.map2Set(docComment.getParamTags(), PhpDocParamTag::getVarName);
      Arrays.stream(next.getParameters())
        .map(Parameter::getName)
        .filter(paramName -> !actualDocParamNames.contains(paramName))
        .map(paramName -> new PhpParamDocTagLookupElement(paramName, at))
        .forEach(result::addElement);
    }

    private static final class PhpParamDocTagLookupElement extends LookupElement {
      private final String myName;
      private final boolean myAt;

      private PhpParamDocTagLookupElement(String name, boolean at) {
        myName = name;
        myAt = at;
      }

      @Override
      public void handleInsert(@NotNull InsertionContext context) {
        // The tag at the insertion start is located; if it is not a @param tag or
        // createDocParamPresentation gives null, the plain inserted text stays.
        PhpDocParamTag paramTag = PhpPsiUtil.getParentOfClass(PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset()), PhpDocParamTag.class);
        if (paramTag == null) {
          return;
        }
        String paramPresentation = createDocParamPresentation(paramTag);
        if (paramPresentation == null) {
          return;
        }
        PhpDocTag docTagWithType = PhpPsiElementFactory.createPhpDocTag(context.getProject(), "@param " + paramPresentation);
        paramTag.replace(docTagWithType);
      }

      @Override
      public @NotNull String getLookupString() {
        // With myAt the lookup string omits the "@": "param $id" instead of "@param $id".
        return (myAt ? "@param".substring(1) : "@param") +
               " $" +
               myName;
      }
    }

    private static LookupElementBuilder createDocTagLookup(boolean at, final @NotNull String s) {
      final String lookupString = at ? s.substring(1) : s;
      LookupElementBuilder builder = LookupElementBuilder.create(lookupString).withBoldness(true);
      if (DEPRECATED_DOC_TAGS.contains(s)) {
        builder = builder.strikeout();
      }

      if ("@inheritDoc".equals(s)) {
        return builder.withInsertHandler(PhpDocTagInsertHandler.INSTANCE_WITHOUT_SPACE_SYMBOL);
      }

      return builder.withInsertHandler(PhpDocTagInsertHandler.INSTANCE);
    }
  }

  private static class PhpCatchVariableCompletionProvider extends CompletionProvider<CompletionParameters> {

    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // Suggested names get a "$"; on the first invocation stopHere keeps other providers out.
      if (parent instanceof Variable) {
        suggestNames(parent, position)
          .stream()
          .map(name -> "$" + name)
          .map(LookupElementBuilder::create)
          .forEach(result::addElement);
        if (parameters.getInvocationCount() <= 1) {
          result.stopHere();
        }
      }
    }
  }

  /**
   * Offers \Throwable and its subclasses as exception types; with a namespace qualifier, only
   * classes in that namespace.
   */
  private static class PhpExceptionCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final ClassUsageContext usageContext =
        (parent instanceof ClassReference) ? PhpCompletionUtil.getUsageContext((ClassReference)parent) : new ClassUsageContext(false);
      final PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
      boolean inNamespace = parent instanceof PhpReference && isNamespace(position.getPrevSibling());
      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);

      // The callback returns true so every subclass is visited.
      PhpIndex.getInstance(position.getProject()).processAllSubclasses("\\Throwable",
                                                                       phpClass -> {
        addElement(parent, usageContext, index, inNamespace, wrappedResult, phpClass);
        return true;
      });

      //noinspection deprecation
      for (final PhpClass phpClass : index.getAnyByFQN("\\Throwable")) {
        addElement(parent, usageContext, index, inNamespace, wrappedResult, phpClass);
      }

      boolean smart = parameters.getCompletionType() == CompletionType.SMART;
      // First invocation or smart completion ends completion here; plain completion also
      // advertises that a second invocation shows all classes.
      if (parameters.getInvocationCount() <= 1 || smart) {
        result.stopHere();
        if (!smart) {
          result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.all.classes", getCompletionActionShortcut()));
        }
      }
    }

    private static void addElement(final PsiElement parent,
                                   final ClassUsageContext usageContext,
                                   final PhpIndex index,
                                   final boolean inNamespace,
                                   final CompletionResultSetWrapper wrappedResult,
                                   PhpClass phpClass) {
      // With a qualifier the class is filtered by the reference's namespace; filtering it away
      // gives null and nothing is added.
      if (parent instanceof PhpReference && inNamespace) {
        phpClass = ContainerUtil.getFirstItem(index.filterByNamespace(Collections.singleton(phpClass),
                                                                      ((PhpReference)parent).getNamespaceName()));
      }

      final PhpLookupElement element = phpClass != null ? PhpVariantsUtil.getLookupItemForClass(phpClass, usageContext) : null;
      if (element != null) {
        wrappedResult.addElement(element);
      }
    }
  }

  /**
   * Offers sub-namespaces and the relative "namespace" keyword where a namespaced name can be
   * typed.
   */
  private static class PhpNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PsiElement gParent = parent.getParent();
      // A type-declaration wrapper is skipped so the property and constant checks see the
      // declaration itself.
      if (gParent instanceof PhpTypeDeclaration) {
        gParent = gParent.getParent();
      }

      if (PhpPsiUtil.isOfType(gParent, PhpElementTypes.CLASS_FIELDS) &&
          (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(position.getProject()) || isInInterface(position))) {
        return;
      }

      if (PhpPsiUtil.isOfType(gParent, PhpElementTypes.CLASS_CONSTANTS) && !PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(position.getProject())) {
        return;
      }

      // Member references, goto labels, trait uses, list assignments, foreach headers, isset and
      // unset, closure uses and global statements take no namespaces.
      if (parent instanceof MemberReference || parent instanceof PhpCallableMethod) {
        return;
      }

      if (parent instanceof PhpGoto) {
        return;
      }

      if (parent instanceof ClassReference && PhpCompletionUtil.getUsageContext((ClassReference)parent).isInClassUse()) {
        return;
      }

      if (isList(position) ||
          isForeachKeyOrValue(position) ||
          isIssetOrUnset(position) ||
          isClosureUse(position) ||
          isGlobal(position) ||
          PhpPsiUtil.getParentByCondition(position, PhpTraitUseRule.INSTANCEOF, Statement.INSTANCEOF) != null) {
        return;
      }

      // The root namespace comes from the reference's own qualifier, from the parent of a
      // namespace being declared, or from a PhpDoc reference's qualifier; any other parent
      // returns.
      String rootNamespaceName;
      if (parent instanceof PhpReference) {
        rootNamespaceName = ((PhpReference)parent).getNamespaceName();
      }
      else {
        if (parent instanceof PhpNamespace) {
          rootNamespaceName = ((PhpNamespace)parent).getParentNamespaceName();
        }
        else {
          if (parent instanceof PhpDocRef) {
            rootNamespaceName = getNamespace(position.getPrevSibling(), null);
            if (rootNamespaceName == null) {
              return;
            }
          }
          else {
            return;
          }
        }
      }


      // The last argument tells the helper whether the caret is in an attribute.
      PhpCompletionUtil.addSubNamespaces(position.getProject(), rootNamespaceName, result, PhpNamespaceInsertHandler.getInstance(),
                                         gParent instanceof PhpAttribute);

      // namespace keyword inserting
      if (!(parent instanceof PhpNamespace) &&
          !isNamespace(position.getPrevSibling()) &&
          PhpUseImpl.getUseList(position) == null &&
          PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF, Statement.INSTANCEOF) == null) {
        // The "namespace" keyword item shows the root namespace as tail text; it is added only for
        // unqualified names outside namespace declarations, use lists and PhpDoc.
        LookupElementBuilder lookupElement = LookupElementBuilder.create("namespace")
          .withTailText("(" + rootNamespaceName + ")", true)
          .withIcon(PhpIcons.NAMESPACE)
          .withBoldness(true)
          .withInsertHandler(PhpNamespaceInsertHandler.getInstance());
        result.addElement(lookupElement);
      }
    }
  }

  private static class PhpGotoLabelCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Labels are collected by walking the goto's visibility scope.
      PsiElement scope = PhpGotoImpl.getVisibilityScope(parameters.getPosition());
      scope.accept(new PhpGotoImpl.PhpGotoBaseVisitor(scope) {
        @Override
        public void visitPhpGotoLabel(PhpGotoLabel label) {
          result.addElement(LookupElementBuilder.create(label));
        }
      });
    }
  }

  /**
   * Offers variables in scope, globals on demand and superglobals.
   */
  protected static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Prefix without the variable sigil.
      result = patchResultIfNeeded(result);
      PsiElement position = parameters.getPosition();
      final boolean global = isGlobal(position);
      // Globals are included on the second invocation or inside a global statement.
      boolean allGlobals = parameters.getInvocationCount() > 1 || global;
      final PhpUseList useList = PhpUseImpl.getUseList(position);
      // In a use list no globals are offered and variables come from the element two levels above
      // the list rather than from the caret.
      if (useList != null) {
        allGlobals = false;
        position = useList.getParent().getParent();
      }
      else if (!allGlobals) {
        result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.global.variants", getCompletionActionShortcut()));
      }

      if (isNamespace(position.getPrevSibling()) || isForeachKeyOrValue(position)) {
        return;
      }

      boolean smart = parameters.getCompletionType() == CompletionType.SMART;
      // Superglobals are included unless smart, in a global statement or in a use list, and then
      // only when all globals are wanted or outside list assignments and isset or unset.
      boolean allSuperGlobals = !smart && !global && useList == null && (allGlobals || (!isList(position) && !isIssetOrUnset(position)));

      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);

      // $this is filtered out only in use lists.
      PhpVariantsUtil.getVariableVariants(position, parameters.getOriginalPosition(), allGlobals, allSuperGlobals).stream()
        .filter(element -> useList == null || !"this".equals(element.getLookupString()))
        .forEach(wrappedResult::addElement);
    }
  }

  private static class PhpGlobalVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition();
      // Only a global-variable callback reference from the data-provider attribute contributor
      // triggers this.
      final PsiReference reference = position.getContainingFile().findReferenceAt(parameters.getOffset());

      if (reference instanceof PhpUnitDataProviderAttributeReferenceContributor.PhpDataProviderReferenceProvider.PhpGlobalVariableCallbackReference) {
        PhpGlobalsArrayIndexCompletionProvider.addGlobalVariables(position.getProject(), position.getParent(), result);
      }
    }
  }

  private static class PhpDataProviderTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      // After "Class::" only methods of that class are offered.
      if (afterPhpDocRefAndStaticModifier(position, parent)) {
        result.addAllElements(collectMembersOfClassByDocRef(parameters, result, position, parent, false));
      }
      else {
        final PhpClass containingClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
        if (containingClass != null) {
          // Otherwise the containing class's own non-test methods, and on the first invocation
          // nothing more.
          for (Method m : containingClass.getOwnMethods()) {
            if (!PhpUnitUtil.isTestMethod(m)) {
              result.addElement(new PhpLookupElement(m));
            }
          }
          if(parameters.getInvocationCount() <= 1) {
            result.stopHere();
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));

            return;
          }
        }
        // Reached outside a class or on a later invocation.
        addClassesAndFunctions(parameters, context, result);
      }
    }
  }


  private static class PhpCoversTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition();
      final Project project = position.getProject();
      final PhpIndex phpIndex = PhpIndex.getInstance(project);

      // Without the static separator before the caret, non-test classes are offered.
      if (!PhpPsiUtil.isOfType(position.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC)) {
        addNonTestClasses(parameters, result, position, phpIndex);
        return;
      }

      final PsiElement parent = position.getParent();
      if (afterPhpDocRefAndStaticModifier(position, parent)) {
        // Member items after "Class::" have their insert handler cleared; the cast requires
        // collectMembersOfClassByDocRef to return PhpLookupElement items.
        for (final LookupElement e : collectMembersOfClassByDocRef(parameters, result, position, parent, false)) {
          //noinspection DataFlowIssue
          ((PhpLookupElement)e).handler = null;
          result.addElement(e);
        }

        // On a later invocation one "<access>" and one "<!access>" item per access value are
        // added.
        if (parameters.getInvocationCount() > 1) {
          for (final PhpModifier.Access access : PhpModifier.Access.values()) {
            result.addElement(LookupElementBuilder.create("<" + access.toString() + ">").withIcon(PhpIcons.METHOD));
            result.addElement(LookupElementBuilder.create("<!" + access.toString() + ">").withIcon(PhpIcons.METHOD));
          }
        }
      }
      else {
        // Reached when the separator precedes the caret but the parent is not a PhpDoc reference:
        // methods of the default covered class, or functions when there is none.
        final PhpClass containingClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
        final String coveredClassName = PhpUnitUtil.getDefaultCoveredClassName(containingClass);
        addCoveredFunctionVariants(parameters, context, result, phpIndex, project, coveredClassName);
      }
    }

    private static void addCoveredFunctionVariants(@NotNull CompletionParameters parameters,
                                                   ProcessingContext context,
                                                   @NotNull CompletionResultSet result,
                                                   @NotNull PhpIndex phpIndex,
                                                   @NotNull Project project,
                                                   @Nullable String coveredClassName) {
      if (coveredClassName != null) {
        final boolean includeMagic = parameters.getInvocationCount() > 1;

        for (PhpClass phpClass : phpIndex.getClassesByFQN(PhpLangUtil.toFQN(coveredClassName))) {
          PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, null)
            .stream()
            .peek(element -> {
              //noinspection DataFlowIssue
              ((PhpLookupElement)element).handler = null;
            })
            .forEach(result::addElement);
        }
      } else {
        PhpCompletionContributor.addFunctionVariants(project, null, null, PhpCompletionSorting.wrapResult(parameters, context, result), parameters, true);
      }
    }

    /**
     * Classes in the written namespace, or in any namespace without one, that are not test
     * classes; on the first invocation stopHere ends completion.
     */
    private static void addNonTestClasses(@NotNull CompletionParameters parameters,
                                          @NotNull CompletionResultSet result,
                                          @NotNull PsiElement position,
                                          @NotNull PhpIndex phpIndex) {
      final String namespace = getNamespace(position.getPrevSibling(), position);
      final Predicate<PhpClass> predicate = clazz -> (namespace == null || PhpLangUtil.equalsNamespaceNames(clazz.getNamespaceName(), namespace))
                                                     && !PhpUnitUtil.isTestClass(clazz, false);
      final Consumer<PhpClass> adder = clazz -> {
        final PhpLookupElement item = PhpVariantsUtil.getLookupItem(clazz, null);
        item.handler = PhpUnitCoversClassInsertHandler.INSTANCE;
        result.addElement(item);
      };
      PhpCompletionUtil.addClasses(phpIndex, result.getPrefixMatcher(), predicate, adder);

      if (parameters.getInvocationCount() <= 1) {
        result.stopHere();
        result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
      }
    }
  }

  private static final class PhpParameterFromTagLookupElement extends LookupElement {
    private final String myTypeHint;
    private final String myName;

    /**
     * The type hint text is computed from the tag's type at the project's current language level
     * when the item is created.
     */
    private PhpParameterFromTagLookupElement(PhpDocParamTag tag, Function function) {
      Project project = tag.getProject();
      myTypeHint = PhpAddMethodDeclarationQuickFix.createTypeHint(PhpLanguageLevel.current(project), tag.getGlobalType(), function, false, false);
      myName = tag.getVarName();
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
      super.handleInsert(context);
      // The element just before the caret after default insertion belongs to the parameter just
      // completed.
      PsiElement at = context.getFile().findElementAt(context.getEditor().getCaretModel().getOffset() - 1);
      Parameter parameter = PhpPsiUtil.getParentOfClass(at, false, Parameter.class);
      if (parameter == null) return;
      // Do not add type hint if there is already a suggestion for some class (like ArrayAccess|iterable)
      @SuppressWarnings("DataFlowIssue") PhpTypeDeclaration typeDeclaration = PsiTreeUtil.getChildOfType(parameter, PhpTypeDeclaration.class);
      PsiElement classReference = typeDeclaration != null ? ContainerUtil.getFirstItem(typeDeclaration.getClassReferences()) : null;
      // A parameter whose type declaration already has a class reference is left alone; otherwise
      // it is rebuilt with the hint in front, so "int" and "$id" become "int $id".
      if (classReference == null) {
        Parameter parameterWithTypeHint = PhpPsiElementFactory.createComplexParameter(context.getProject(), myTypeHint + " " + parameter.getText());
        parameter.replace(parameterWithTypeHint);
      }
    }

    @NotNull
    @Override
    public String getLookupString() {
      return "$" + myName;
    }

    @Override
    public void renderElement(@NotNull LookupElementPresentation presentation) {
      super.renderElement(presentation);
      // The hint shows as type text only when non-empty.
      if (StringUtil.isNotEmpty(myTypeHint)) {
        presentation.setTypeText(myTypeHint);
      }
      presentation.setIcon(PhpIcons.PARAMETER);
    }
  }

  private static class PhpLangTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // "text" first, then the ID of every registered injectable language whose ID is non-empty.
      result.addElement(LookupElementBuilder.create("text"));
      final Collection<Language> languages = Language.getRegisteredLanguages();
      for (Language language : languages) {
        if (LanguageUtil.isInjectableLanguage(language)) {
          final String id = language.getID();
          if (StringUtil.isNotEmpty(id)) {
            result.addElement(LookupElementBuilder.create(id));
          }
        }
      }
    }
  }

  private static class PhpParameterNameFromDocTagsProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      Function function = PhpPsiUtil.getParentOfClass(parameters.getPosition(), Function.class);
      if (function == null) return;

      PhpDocComment comment = function.getDocComment();
      if (comment == null) return;

      // Parameters without a tag map to null, which matches no tag.
      final Set<PhpDocParamTag> tagsForExistingParameters = ContainerUtil.map2Set(function.getParameters(), param -> param.getDocTag());

      comment.getParamTags().stream()
          .filter(paramTag -> !tagsForExistingParameters.contains(paramTag))
          .map(paramTag -> new PhpParameterFromTagLookupElement(paramTag, function))
          .forEach(result::addElement);
    }
  }

  /**
   * Suggests "$name" for the enclosing parameter or field from NameSuggestionProvider.
   */
  private static class TypeHintSuggestionsProvider extends CompletionProvider<CompletionParameters> {

    public static final char NAMESPACE_SEPARATOR = '\\';
    public static final char VARIABLE_PREFIX = '$';

    protected void addCompletions(
        @NotNull final CompletionParameters parameters,
        @NotNull final ProcessingContext processingContext,
        @NotNull final CompletionResultSet resultSet
    ) {
      final PsiElement position = parameters.getPosition();
      final PhpTypeDeclarationOwner declarationOwner = PhpPsiUtil.getParentOfClass(position, PhpTypeDeclarationOwner.class);
      if (declarationOwner != null) {
        final Collection<String> names = suggestNames(declarationOwner, position);
        final String positionText = position.getText();
        for (String name : names) {
          final String lookupName;
          // Names with a backslash are skipped; lookupName is assigned inside the condition and
          // read only when that assignment ran. Example: "user" becomes "$user" unless the caret
          // text is already "$user".
          if ((!StringUtil.containsChar(name, NAMESPACE_SEPARATOR)) && !(positionText.equals(lookupName = VARIABLE_PREFIX + name))) {
            resultSet.addElement(LookupElementBuilder.create(lookupName));
          }
        }
      }
    }
  }

  /**
   * Offers "$field" for each own non-constant field of the class whose name is not yet a
   * parameter. Example: fields id and name with a constructor taking $id offers "$name".
   */
  private static class PhpFieldNamesForConstructorParametersCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext processingContext,
                                  @NotNull CompletionResultSet resultSet) {
      final ParameterList parameterList = PhpPsiUtil.getParentOfClass(parameters.getPosition(), ParameterList.class);
      final PhpClass phpClass = PhpPsiUtil.getParentOfClass(parameterList, PhpClass.class);
      if (parameterList != null && phpClass != null) {
        final Set<String> usedParameterNames = StreamEx.of(parameterList.getParameters())
                                                       .select(Parameter.class)
                                                       .map(Parameter::getName)
                                                       .toSet();
        StreamEx
          .of(phpClass.getOwnFields())
          .filter(field -> !field.isConstant())
          .map(field -> field.getName())
          .filter(fieldName -> !usedParameterNames.contains(fieldName))
          .map(fieldName -> {
            return LookupElementBuilder
              .create('$' + fieldName)
              .withIcon(PhpIcons.FIELD);
          })
          .forEach(resultSet::addElement);
      }
    }
  }

  /**
   * Provides completion for function names at function references (other than member references)
   * and at PhpDoc references.
   */
  private static class PhpFuncRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Only non-member function references and PhpDoc references; nothing after "->".
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      if (!(((parent instanceof FunctionReference) && !(parent instanceof MemberReference)) || (parent instanceof PhpDocRef))) {
        return;
      }

      PsiElement prev = position.getPrevSibling();
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.ARROW)) {
        return;
      }

      // Compute expected namespace for function completion items: either the namespace of an enclosing
      // group use, or the namespace written explicitly before the name.
      String namespaceName = getNamespaceNameForGroupUse(position);

      // Namespace written before the name
      if (namespaceName == null && isNamespace(prev)) {
        // Namespace from the group import, or from the qualifier written before the name converted
        // to an FQN.
        String fqn = getNamespace(prev, parent);
        namespaceName = fqn != null ? PhpLangUtil.toFQN(fqn) : null;
      }

      // In a use statement special references are skipped.
      addFunctionVariants(position.getProject(), null, namespaceName, PhpCompletionSorting.wrapResult(parameters, context, result), parameters,
                          parent.getParent() instanceof PhpUse);
    }
  }

  private static class PhpQualifiedFunctionAndConstantCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      final PsiElement parent = position.getParent();
      final PsiElement pparent = parent.getParent();
      // Only after a "namespace\" qualifier whose namespace is an FQN other than the global one.
      if (isNamespace(position.getPrevSibling())) {
        // Propose completion for the following cases:
        // namespace subnamespace\something\...
        // use namespace\Something\...
        if (parent instanceof PhpReference) {
          final String namespaceName = ((PhpReference)parent).getNamespaceName();
          if (PhpLangUtil.isFqn(namespaceName) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceName)) {
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);

            // namespace mysubnamespace\CONST
            // use namespace\CONST
            if (!(pparent instanceof PhpUse) || PhpUseImpl.isOfConst((PhpUse)pparent)) {
              // Constants outside use statements or in "use const"; functions in every case.
              addConstantVariants(position.getProject(), namespaceName, wrappedResult, parameters, false);
            }

            // namespace mysubnamespace\function
            addFunctionVariants(position.getProject(), pparent, namespaceName, wrappedResult, parameters, false);
          }
        }
      }
    }
  }

  /**
   * Completion for foreach(...as $key => $value) or if value references a list, foreach (...as list(...))
   * In this case proposes
   * <ul>
   * <li>proposes variable names when typing $val, $ke etc.
   * <li>proposes list when typing l, li etc.
   * </ul>
   */
  private static class PhpForeachKeyAndValueCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      // In the key or value slot a "$" prefix gets variable names, any other prefix the "list"
      // function items.
      if (isForeachKeyOrValue(position)) {
        if (result.getPrefixMatcher().getPrefix().startsWith("$")) {
          // We're inside foreach (...as [offset]); add suggestions
          final PsiElement parent = position.getParent();
          final Collection<String> names = suggestNames(parent, position);

          // Complete variable names for foreach syntax
          for (String name : names) {
            result.addElement(LookupElementBuilder.create('$' + name));
          }
        } else {
          PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
          Collection<Function> functions = phpIndex.getFunctionsByName("list");
          result.addAllElements(PhpVariantsUtil.getLookupItems(functions, false, null));
        }
      }
    }
  }

  private static class PhpCastCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Cast keywords for every parenthesised expression that is not a string literal.
      addCastTypes(result);
    }
  }

  private static class PhpSmartFunctionParametersCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      // Only at a bare name, and not while a live template is active.
      if (!(position.getParent() instanceof ConstantReference)) {
        return;
      }

      if (TemplateManager.getInstance(position.getProject()).getActiveTemplate(parameters.getEditor()) != null) {
        return;
      }

      final ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(
        position, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
      if (parameterList != null) {
        final PsiElement[] referenceParameters = parameterList.getParameters();
        // We suggest completion in the following cases:
        // - function sub([completion
        // - function sub([completion, other parameters...
        if (referenceParameters.length != 0 && (referenceParameters.length != 1 || referenceParameters[0] != position.getParent())) {
          return;
        }

        // One item built from the enclosing function.
        final Parameter parameter = PhpWorkaroundUtil.getFunctionParameter(position);
        final Function function = (Function)PhpPsiUtil.getParentByCondition(parameter, Function.INSTANCEOF, Statement.INSTANCEOF);
        if (function != null) {
          result.addElement(new PhpSmartFunctionParametersLookupElement(function));
        }
      }
    }
  }

  /**
   * Offers variables used near the caret that the current scope does not declare as parameters.
   */
  private static class PhpUndeclaredVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      if (PhpUseImpl.getUseList(position) != null ||
          isNamespace(position.getPrevSibling()) ||
          isForeachKeyOrValue(position)) {
        return;
      }

      final Function function = PhpPsiUtil.getParentOfClass(position, Function.class);
      // Parameters of the enclosing function are left out.
      final Set<String> parameterNames = function != null
                                         ? Arrays.stream(function.getParameters())
                                           .map(Parameter::getName)
                                           .collect(Collectors.toSet())
                                         : Collections.emptySet();
      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, patchResultIfNeeded(result));
      visitScopeHolderBranches(position, element -> {
        // A variable other than the one being typed and not a parameter becomes an item; false
        // keeps the walk from descending into it.
        if ((element instanceof Variable) && !(position.getParent() == element) && !parameterNames.contains(((Variable)element).getName())) {
          wrappedResult.addElement(PhpVariantsUtil.getLookupItem((Variable)element, null));
          return false;
        }
        return true;
      });
    }
  }

  /**
   * Yields a start element, then alternates outward: previous sibling, next sibling, and so on,
   * skipping whitespace after the first step on each side. Example: for siblings S1 S2 S3 S4
   * started at S3, the order is S3, S2, S4, S1.
   */
  private static final class PhpRadialSiblingIterator implements Iterator<PsiElement> {

    private PsiElement left;
    private PsiElement right;
    /**
     * Starts false, so the first call returns the start element.
     */
    private boolean isLeftNext;

    private PhpRadialSiblingIterator(final @NotNull PsiElement parent) {
      this.left = parent.getPrevSibling();
      this.right = parent;
    }

    @Override
    public boolean hasNext() {
      return ((this.left != null) || (this.right != null));
    }

    @Override
    public PsiElement next() {
      final PsiElement result;
      // When one side runs out the other keeps going alone; isLeftNext decides only while both
      // remain.
      if ((this.left != null) && (this.isLeftNext || (this.right == null))) {
        this.isLeftNext = false;
        result = this.left;
        this.left = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(this.left, true);
        return result;
      }
      else if (this.right != null) {
        this.isLeftNext = true;
        result = this.right;
        this.right = PhpPsiUtil.getNextSiblingIgnoreWhitespace(this.right, true);
        return result;
      }
      else {
        // Reached only when both sides are exhausted.
        throw new IllegalStateException("hasNext() has not been called");
      }
    }
  }

  private static class PhpExpectedReturnValuesInStatementWithArgumentCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      // Nearest enclosing switch or return, with no stop condition; its argument's expected values
      // are offered, non-flag only.
      final StatementWithArgument phpSwitch = (StatementWithArgument)PhpPsiUtil.getParentByCondition(position,
                                                                                                     Conditions.or(PhpSwitch.INSTANCEOF,
                                                                                                                   PhpReturn.INSTANCEOF));

      if (phpSwitch == null) return;

      PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(phpSwitch.getArgument(), position, result, false);
    }
  }

  /**
   * Expected values of the match subject, offered only in an arm's condition.
   */
  private static class PhpExpectedReturnValuesInMatchExpressionCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters, final @NotNull ProcessingContext context, final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(position, PhpMatchExpression.class);
      // The condition part of an arm has no "=>" sibling before the caret's parent.
      boolean isInsideMatchArmCondition = PhpPsiUtil.getPrevSiblingByCondition(position.getParent(), e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opHASH_ARRAY)) == null;
      if (matchExpression != null && isInsideMatchArmCondition) {
        PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(matchExpression.getArgument(), position, result, false);
      }
    }
  }

  private static class PhpExpectedReturnValuesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters,
                                  final @NotNull ProcessingContext context,
                                  final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      BinaryExpression binaryExpression = (BinaryExpression)PhpPsiUtil.getParentByCondition(
        position, BinaryExpression.class::isInstance, Statement.INSTANCEOF);
      if (binaryExpression == null) {
        return;
      }

      boolean bitExpression = PhpPsiUtil.isOfType(binaryExpression, PhpElementTypes.BIT_EXPRESSION);
      // Each operand other than the one holding the caret is a source of expected values; flag
      // values go only into bitwise expressions and non-flag values only elsewhere.
      for (PsiElement operand : unwrapOperands(binaryExpression)) {
        if (PsiTreeUtil.isAncestor(operand, position, false)) {
          continue;
        }

        addExpectedValuesForElement(operand, position, result, bitExpression);
      }
    }

    /**
     * Expected values of element: requires an ancestor-or-self of the caret that can be an
     * expected argument, stopping at an argument list, then gathers values from the registry for
     * element, drops those already covered by the switch or match, and keeps only flags or only
     * non-flags per bitExpression.
     */
    private static void addExpectedValuesForElement(@Nullable PsiElement element,
                                                    final PsiElement position,
                                                    final @NotNull CompletionResultSet result,
                                                    final boolean bitExpression) {
      if (element == null) {
        return;
      }

      PsiElement parameter = PhpPsiUtil.getParentByCondition(position,
                                                             false,
                                                             PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT,
                                                             ParameterList.INSTANCEOF);
      if (parameter == null) {
        return;
      }

      List<PhpExpectedFunctionArgument> arguments = PhpExpectedFunctionArgumentsRegistry.fromMethodReference(element)
        .stream()
        .flatMap(c -> c.getValues(element, true).stream())
        .filter(c -> !isAlreadyCovered(element, c))
        .toList();
      if (arguments.isEmpty()) return;

      addExpectedValues(result, parameter, arguments.stream().filter(e -> e.isFlag() == bitExpression));
    }
  }

  private static class PhpGetEnvArgumentCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters, final @NotNull ProcessingContext context, final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(position, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
      if (parameterList == null) {
        return;
      }

      // Only the first argument takes environment names.
      if (PhpWorkaroundUtil.getArgumentIndex(position, parameterList) != 0) {
        return;
      }

      FileBasedIndex index = FileBasedIndex.getInstance();
      GlobalSearchScope scope = GlobalSearchScope.allScope(parameterList.getProject());
      index.processAllKeys(PhpPutEnvArgumentsIndex.KEY, putEnvArgument -> {
        if (belongsToProject(putEnvArgument, scope)) {
          // The type text shows the value when the index holds exactly one value for the name and
          // it is non-empty.
          PhpPutEnvArgumentsIndex.PhpEnvArgument onlyValue = ContainerUtil.getOnlyItem(index.getValues(PhpPutEnvArgumentsIndex.KEY, putEnvArgument, scope));
          LookupElementBuilder lookupElement = LookupElementBuilder.create(putEnvArgument);
          if (onlyValue != null && StringUtil.isNotEmpty(onlyValue.getValue())) {
            result.addElement(lookupElement.withTypeText(onlyValue.getValue(), true));
          } else {
            result.addElement(lookupElement);
          }
        }
        // true keeps all keys processed.
        return true;
      }, parameterList.getProject());
    }

    /**
     * A key counts only if some file in scope still contains it.
     */
    private static boolean belongsToProject(String putEnvArgument, GlobalSearchScope filter) {
      return !FileBasedIndex.getInstance().getContainingFiles(PhpPutEnvArgumentsIndex.KEY, putEnvArgument, filter).isEmpty();
    }
  }

  private static class PhpExpectedPropertyValuesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters,
                                  final @NotNull ProcessingContext context,
                                  final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(position, AssignmentExpression.class);
      if (assignmentExpression == null) return;

      BinaryExpression expression = PhpPsiUtil.getParentOfClass(position, BinaryExpression.class);

      // Only assignments to a field reference, as in $obj->mode = |; inside a binary expression
      // the bitwise rule applies.
      FieldReference fieldReference = ObjectUtils.tryCast(assignmentExpression.getVariable(), FieldReference.class);
      if (fieldReference == null) return;


      if (expression != null) {
        PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(fieldReference,
                                                                              position,
                                                                              result,
                                                                              PhpPsiUtil.isOfType(expression, PhpElementTypes.BIT_EXPRESSION));
      }
      else {
        PhpExpectedReturnValuesCompletionProvider.addExpectedValuesForElement(fieldReference, position, result, false);
      }
    }
  }

  private static class PhpExpectedFunctionArgumentsCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(final @NotNull CompletionParameters parameters,
                                  final @NotNull ProcessingContext context,
                                  final @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parameter = getParameter(position);

      ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(parameter, ParameterList.INSTANCEOF,
                                                                                   Statement.INSTANCEOF);
      if (parameterList == null) return;

      // index of the argument that contains the completion position
      int argumentIndex = PhpWorkaroundUtil.resolveMappedParameterIndex(ContainerUtil.find(parameterList.getParameters(), arg -> PsiTreeUtil.isAncestor(arg, position, false)));

      // The index of the argument holding the caret, mapped by resolveMappedParameterIndex;
      // negative means none, so nothing is offered.
      if (argumentIndex < 0) return;

      FunctionReference functionReference = (FunctionReference)PhpPsiUtil.getParentByCondition(position,
                                                                                               FunctionReference.INSTANCEOF,
                                                                                               Statement.INSTANCEOF);

      // The function is resolved from the call, or from the constructor of an enclosing new
      // expression or attribute.
      Function function = getFunction(position, functionReference);
      if (function == null) return;

      boolean bitExpression = PhpPsiUtil.isOfType(parameter.getParent(), PhpElementTypes.BIT_EXPRESSION);

      List<PhpExpectedFunctionArgument> arguments = PhpExpectedFunctionArgumentsRegistry.fromMethodReference(functionReference)
        .stream().flatMap(c -> c.getParameterValues(function, argumentIndex).stream()).toList();
      // Inside a bitwise operand only flags are offered; elsewhere every expected value, flags
      // included.
      addExpectedValues(result, parameter, arguments.stream().filter(argument -> !bitExpression || argument.isFlag()));

      // Argument sets named by the expected values lead to functions whose return values belong to
      // those sets.
      Set<String> argumentsSet = arguments.stream().map(PhpExpectedFunctionArgument::getArgumentSet).collect(Collectors.toSet());
      if (!argumentsSet.isEmpty()) {
        fillExpectedFunctionCallsWithArgumentsSet(parameter.getProject(), parameters, result, argumentsSet);
      }
    }

    /**
     * The caret element or its parent, whichever can be an expected argument; null otherwise.
     */
    private static @Nullable PsiElement getParameter(PsiElement position) {
      if (PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(position)) {
        return position;
      }

      PsiElement parent = position.getParent();
      return PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(parent) ? parent : null;
    }

    private static void fillExpectedFunctionCallsWithArgumentsSet(final @NotNull Project project,
                                                                  final @NotNull CompletionParameters parameters,
                                                                  final @NotNull CompletionResultSet result,
                                                                  final @NotNull Set<String> argumentsSet) {
      // Functions returning the wanted argument sets, and local variables keyed by class FQN.
      Collection<Function> functions = collectionFunctionsWithMatchingExpectedReturnSet(project, argumentsSet);
      Map<String, Collection<PhpLookupElement>> localsWithType = collectLocalElementsByType(parameters.getPosition());
      UsageContext usageContext = getContext(parameters);

      CompletionResultSet patchedResult = patchResultIfNeeded(result);

      for (Function function : functions) {
        if (function instanceof Method) {
          // static elements
          if (accessibleStaticMember(usageContext, (Method)function, functions)) {
            // Accessible static methods become static-call items; checked first, so they skip the
            // instance branch.
            patchedResult.addElement(new PhpExpectedStaticMethodCallArgumentLookupElement((PhpClassMember)function));
            continue;
          }

          // class method
          if (!((Method)function).isStatic()) {
            PhpClass containingClass = ((Method)function).getContainingClass();
            // Instance methods need a local variable of their class; one item per such variable
            // except $this.
            if (containingClass == null || !localsWithType.containsKey(containingClass.getFQN())) continue;

            for (PhpLookupElement element : localsWithType.get(containingClass.getFQN())) {
              String lookupString = element.getLookupString();
              if (!StringUtil.equals("this", lookupString)) {
                patchedResult.addElement(new PhpExpectedInstanceMethodCallArgumentLookupElement((Method)function, lookupString));
              }
            }
          }
        }
        else {
          // function
          patchedResult.addElement(new PhpExpectedFunctionCallArgumentLookupElement(function));
        }
      }
    }

    /**
     * Maps each FQN in a variable's type to the variable items of that type; types that are not
     * FQNs are skipped.
     */
    private static Map<String, Collection<PhpLookupElement>> collectLocalElementsByType(PsiElement position) {
      Map<String, Collection<PhpLookupElement>> result = new HashMap<>();

      for (LookupElement variant : VariableImpl.getVariableVariants(position, true)) {
        if (variant instanceof PhpLookupElement) {
          PhpType type = ((PhpLookupElement)variant).getPhpType();

          if (type != null) {
            for (String fqn : type.getTypes()) {
              if (PhpLangUtil.isFqn(fqn)) {
                result.computeIfAbsent(fqn, k -> new HashSet<>()).add((PhpLookupElement)variant);
              }
            }
          }
        }
      }
      return result;
    }

    private static @NotNull Collection<Function> collectionFunctionsWithMatchingExpectedReturnSet(Project project, Set<String> argumentsSet) {
      Collection<Function> functionsWithMatchingExpectedReturnArguments = new HashSet<>();

      PhpIndex index = PhpIndex.getInstance(project);
      for (String fqn : collectFunctionsFqnsWithMatchingExpectedReturnsSet(project, argumentsSet)) {
        // Keys with a dot after the first character are "Class.method", split at the first dot, so
        // "\A\B.run" gives class "\A\B" and method "run"; other keys are function FQNs.
        if (fqn.indexOf('.') > 0) {
          String[] classFqnAndMethodName = fqn.split("\\.", 2);
          if (classFqnAndMethodName.length == 2) {
            StreamEx.of(index.getClassesByFQN(classFqnAndMethodName[0]))
              .map(aClass -> aClass.findOwnMethodByName(classFqnAndMethodName[1]))
              .nonNull()
              .forEach(functionsWithMatchingExpectedReturnArguments::add);
          }
        }
        else {
          functionsWithMatchingExpectedReturnArguments.addAll(index.getFunctionsByFQN(fqn));
        }
      }

      return functionsWithMatchingExpectedReturnArguments;
    }

    private static @NotNull Collection<String> collectFunctionsFqnsWithMatchingExpectedReturnsSet(Project project,
                                                                                                  Set<String> expectedArgumentsSet) {
      Collection<String> functionsFqnsWithMatchingExpectedReturnArgumentsSet = new HashSet<>();

      // Scans every key of the expected-return-values index and keeps functions with an unpacked
      // value in one of the wanted sets.
      for (String expectedFunctionFqn : FileBasedIndex.getInstance().getAllKeys(PhpExpectedReturnValuesIndex.KEY, project)) {
        boolean functionHasOneOfExpectedReturnArgumentsSet =
          ContainerUtil.find(PhpExpectedFunctionArgumentsIndex.getUnpackedArguments(project, expectedFunctionFqn, PhpExpectedReturnValuesIndex.KEY),
                             item -> expectedArgumentsSet.contains(item.getArgumentSet())) != null;

        if (functionHasOneOfExpectedReturnArgumentsSet) {
          functionsFqnsWithMatchingExpectedReturnArgumentsSet.add(expectedFunctionFqn);
        }
      }

      return functionsFqnsWithMatchingExpectedReturnArgumentsSet;
    }

    private static @Nullable Function getFunction(PsiElement position, FunctionReference functionReference) {
      // A call resolves directly; otherwise the constructor of an enclosing new expression or
      // attribute is used through its class reference.
      if (functionReference != null) {
        return FunctionReferenceImpl.resolveFunction(functionReference);
      }
      else {
        PhpPsiElement constructorInvocation = (PhpPsiElement)PhpPsiUtil.getParentByCondition(
          position, Conditions.or(NewExpression.INSTANCEOF, PhpAttribute.class::isInstance), Statement.INSTANCEOF);
        if (constructorInvocation != null) {
          PsiElement classReference = constructorInvocation.getFirstPsiChild();
          if (classReference instanceof ClassReference) {
            return FunctionReferenceImpl.resolveFunction((ClassReference)classReference);
          }
        }
      }

      return null;
    }
    private static boolean matchesExpectedArgumentSet(Set expectedArgumentsSet, PhpExpectedFunctionArgument argument) {
      final String argumentSet = StringUtil.notNullize(argument.getArgumentSet());
      return expectedArgumentsSet.contains(argumentSet);
    }

    private static boolean isAncestorOf(PsiElement position, PsiElement arg) {
      return PsiTreeUtil.isAncestor(arg, position, false);
    }
  }

  private static class PhpClassNameByFileNameCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement sibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(position, true);
      // After a class, interface, trait or enum keyword, the file name without extension is
      // offered when it is a valid class name, so "UserRepository.php" offers "UserRepository".
      if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwCLASS, PhpTokenTypes.kwINTERFACE, PhpTokenTypes.kwTRAIT, PhpTokenTypes.kwENUM)) {
        final PsiFile file = position.getContainingFile();
        final String name = PhpNameUtil.getNameWithoutExtension(file.getName());
        if (PhpNameUtil.isValidClassName(name)) {
          result.addElement(LookupElementBuilder.create(name));
        }
      }
    }
  }

  public static class PhpStringLiteralClassesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {

      // Runs on extended completion or where the literal is a class callback reference.
      if (parameters.isExtendedCompletion() || isClassReferenceInString(parameters)) {
        addCompletions(parameters, result);
      }
    }

    private static boolean isClassReferenceInString(@NotNull CompletionParameters parameters) {
      final PsiReference reference = parameters.getPosition().getContainingFile().findReferenceAt(parameters.getOffset());
      return reference instanceof PhpCallbackReferenceBase.PhpClassCallbackReference;
    }

    public static void addCompletions(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // Heredocs are skipped.
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.HEREDOC)) {
        return;
      }

      result = patchPrefixMatcher(result, position);

      String prefixWithoutEscaping = getPrefixWithoutEscaping(parent, result.getPrefixMatcher());
      String namespace = getNamespace(prefixWithoutEscaping);

      PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

      addMatchedSubNamespaces(result.getPrefixMatcher(), namespace, result, phpIndex);

      // Classes are matched by the short-name part of the unescaped prefix inside the namespace
      // written before it.
      addMatchedPhpClasses(result.getPrefixMatcher(), namespace, result, phpIndex, PhpLangUtil.toShortName(prefixWithoutEscaping));
    }

    @NotNull
    public static CompletionResultSet patchPrefixMatcher(@NotNull CompletionResultSet result, PsiElement position) {
      // If the literal text starts with a backslash the prefix is made to start with one too, so
      // matching includes it.
      final String prefix = result.getPrefixMatcher().getPrefix();
      if (position.getText().startsWith("\\") && !prefix.startsWith("\\")) {
        result = result.withPrefixMatcher("\\" + prefix);
      }
      return result;
    }

    @NotNull
    public static String getNamespace(String prefixWithoutEscaping) {
      String namespace = PhpLangUtil.toFQN(PhpLangUtil.getParentQualifiedName(prefixWithoutEscaping));
      if (!namespace.endsWith("\\") && !StringUtil.isEmpty(namespace)) {
        namespace += "\\";
      }
      return namespace;
    }

    protected static String getPrefixWithoutEscaping(PsiElement parent, PrefixMatcher prefixMatcher) {
      // Unescapes by quote kind, so backslashes written as escapes compare as namespace
      // separators.
      boolean singleLiteral = PhpPsiUtil.isOfType(parent, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
      return PhpStringUtil.unescapeText(prefixMatcher.getPrefix(), singleLiteral);
    }

    public static void addMatchedSubNamespaces(@NotNull PrefixMatcher prefixMatcher,
                                               @NotNull String namespace,
                                               @NotNull CompletionResultSet result,
                                               @NotNull PhpIndex phpIndex) {
      // Child namespaces except those under the helper prefix; each lookup string is adjusted to
      // how the prefix writes backslashes.
      Collection<String> phpNamespaces = PhpCompletionUtil.getAllChildNamespaceNames(phpIndex, namespace);
      for (String childNamespace : phpNamespaces) {
        childNamespace = PhpLangUtil.toFQN(childNamespace);
        if (childNamespace.startsWith("\\___PHPSTORM_HELPERS")) {
          continue;
        }

        for (PhpNamespace phpNamespace : phpIndex.getNamespacesByName(childNamespace)) {
          final PhpLookupElement element = new PhpLookupElement(phpNamespace);
          element.handler = PhpNamedElementInStringLiteralInsertHandler.getInstance();
          element.lookupString = adjustNamespaceToPrefix(phpNamespace.getFQN(), prefixMatcher.getPrefix());
          result.addElement(element);
        }
      }
    }

    private static void addMatchedPhpClasses(@NotNull PrefixMatcher prefixMatcher,
                                             @NotNull String namespace,
                                             @NotNull CompletionResultSet result,
                                             @NotNull PhpIndex phpIndex,
                                             @NotNull String classPrefix) {
      // Classes and interfaces are matched with the class-name prefix, traits with the full prefix
      // matcher.
      boolean globalNamespace = PhpLangUtil.isGlobalNamespaceFQN(namespace);
      PrefixMatcher matcher = prefixMatcher.cloneWithPrefix(classPrefix);
      Predicate<PhpClass> predicate = aClass -> filterElement(namespace, globalNamespace, aClass);
      Consumer<PhpClass> adder = aClass -> addElement(prefixMatcher, namespace, result, globalNamespace, aClass);
      PhpCompletionUtil.addClasses(phpIndex, matcher, predicate, adder);
      PhpCompletionUtil.addInterfaces(phpIndex, predicate, adder, matcher);
      PhpCompletionUtil.addTraits(phpIndex, prefixMatcher, predicate, adder);
    }

    public static boolean filterElement(@NotNull String namespace, boolean globalNamespace, PhpNamedElement element) {
      // Outside the global namespace the element must lie in namespace; names under the helper
      // prefix are always excluded.
      if (!globalNamespace && !PhpCompletionUtil.hasNamespace(namespace, false, element)) {
        return false;
      }
      return !element.getFQN().startsWith("\\___PHPSTORM_HELPERS");
    }

    public static void addElement(@NotNull PrefixMatcher prefixMatcher,
                                  @NotNull String namespace,
                                  @NotNull CompletionResultSet result,
                                  boolean globalNamespace,
                                  PhpNamedElement namedElement) {
      PhpLookupElement element = new PhpLookupElement(namedElement);
      element.handler = PhpNamedElementInStringLiteralInsertHandler.getInstance();
      // Outside the global namespace the lookup string is the adjusted namespace plus the short
      // name, so it matches the full text typed in the string.
      if (!globalNamespace) {
        element.lookupString = adjustNamespaceToPrefix(namespace, prefixMatcher.getPrefix()) + namedElement.getName();
      }
      result.addElement(element);
    }

    /**
     * Keeps a leading backslash only when the prefix has one, ensures a trailing one, and doubles
     * every backslash when the prefix already uses doubled ones: "A\B\" becomes "A\\B\\".
     */
    @NotNull
    public static String adjustNamespaceToPrefix(@NotNull String namespace, @NotNull String prefix) {
      namespace = prefix.startsWith("\\") ? namespace : PhpLangUtil.toPresentableFQN(namespace);
      if (!StringUtil.isEmpty(namespace) && !namespace.endsWith("\\")) {
        namespace += "\\";
      }
      if (prefix.contains("\\\\")) {
        namespace = StringUtil.replace(namespace, "\\", "\\\\");
      }
      return namespace;
    }
  }

  private static class PhpVersionsCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Exclusive upper bound of minor numbers generated per language level.
     */
    private static final int MAX_MINOR_PHP_VERSION = 50;

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Every language level's presentable name followed by ".0" to ".49": a name N gives N.0
      // through N.49.
      Arrays.stream(PhpLanguageLevel.values())
        .flatMap(v -> IntStream.range(0, MAX_MINOR_PHP_VERSION).mapToObj(minor -> v.getPresentableName() + "." + minor))
        .map(LookupElementBuilder::create)
        .forEach(result::addElement);
    }
  }
}
