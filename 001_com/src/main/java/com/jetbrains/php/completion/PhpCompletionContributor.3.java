package com.jetbrains.php.completion;

import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.CollectionPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpUndefinedMethodInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {
  private static final PhpClassRefCompletionProvider PHP_CLASS_REF_COMPLETION_PROVIDER = new PhpClassRefCompletionProvider();
  private static final PhpFuncRefCompletionProvider PHP_FUNC_REF_COMPLETION_PROVIDER = new PhpFuncRefCompletionProvider();

  private static final class PhpMethodExistsNameFinder extends PhpUndefinedMethodInspection.PhpMethodExistsReachingDFAnalyzer {
    private String myFoundMethodName;

    private PhpMethodExistsNameFinder(@NotNull PhpExpression classReference) {
      super(classReference, null);
    }

    @Override
    protected @Nullable PhpReachingDefinitionDFAnalyzer.Result createResult(String methodNameInsideMethodExists, boolean result) {
      // Records the method name passed to the method_exists check before delegating, so the name
      // found during the analysis can be read back afterwards.
      myFoundMethodName = methodNameInsideMethodExists;
      return super.createResult(methodNameInsideMethodExists, result);
    }
  }


  /**
   * Matches an element whose parent is an argument list of a function call.
   */
  private static PsiElementPattern.Capture<? extends PsiElement> functionCallArgument(PsiElementPattern.Capture<? extends PsiElement> left) {
    return left.withParent(ParameterList.class).withSuperParent(2, FunctionReference.class);
  }

  /**
   * Matches a string inside an array whose first element holds a reference, as in [$obj,
   * 'method']. The string sits three levels below the array creation.
   */
  private static PsiElementPattern.Capture<? extends PsiElement> methodRefInArray() {
    @SuppressWarnings("unchecked") CollectionPattern<PsiElement> collection =
      (CollectionPattern<PsiElement>)StandardPatterns.collection(PsiElement.class);
    CollectionPattern<PsiElement> firstIsRef =
      collection.first(PlatformPatterns.psiElement().withChild(PlatformPatterns.psiElement(PhpReference.class)));
    @SuppressWarnings("unchecked")
    PsiElementPattern.Capture<ArrayCreationExpression> arrayCreationWithFirstRef =
      (PsiElementPattern.Capture<ArrayCreationExpression>)PlatformPatterns.psiElement(ArrayCreationExpression.class).withChildren(
        collection.filter(PlatformPatterns.psiElement(PhpPsiElement.class), firstIsRef));
    return PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).withSuperParent(3,
                                                                                                  arrayCreationWithFirstRef);
  }

  @Override
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
    final PhpExpression expression = ObjectUtils.tryCast(TargetElementUtil.findReference(context.getEditor(), context.getSelectionEndOffset()), PhpExpression.class);
    // A reference inside a string literal that ends with "}" is a complex interpolation such as
    // "{$a->b}". Replacing only up to the caret keeps the closing brace from being overwritten.
    if (expression != null && expression.getParent() instanceof StringLiteralExpression &&
        PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.chRBRACE)) {
      context.setReplacementOffset(context.getSelectionEndOffset());
    }
    else if (expression instanceof MemberReference) {
      final PsiFile file = context.getFile();
      PsiElement currElement = file.findElementAt(context.getSelectionEndOffset());
      // When the caret sits in whitespace that contains a line break and the character before it
      // is "->", the member name is on the next line. Replacement then stops at the caret, so the
      // following line is not consumed as part of the identifier.
      if (currElement instanceof PsiWhiteSpace && StringUtil.countNewLines(currElement.getText()) > 0) {
        currElement = file.findElementAt(context.getSelectionEndOffset() - 1);
        if (PhpPsiUtil.isOfType(currElement, PhpTokenTypes.ARROW)) {
          context.setReplacementOffset(context.getSelectionEndOffset());
        }
      }
    }
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // Sorting is attached before delegating, so every registered provider shares the PHP ordering.
    super.fillCompletionVariants(parameters, PhpCompletionSorting.addPhpSorting(parameters, result));
  }

  /**
   * Flattens nested binary expressions left to right into their leaf operands. For example, a . b
   * . c gives [a, b, c]. Null operands are skipped.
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

  public static boolean inAttribute(PsiElement position) {
    // The search stops at the enclosing statement, so an attribute found further out does not
    // count.
    return PhpPsiUtil.getParentByCondition(position, false, PhpAttribute.class::isInstance, Statement.INSTANCEOF) != null;
  }

  private static Collection<String> findMethodsNamesFromDfa(@NotNull PhpExpression classReference) {
    final PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
    final PhpMethodExistsNameFinder analyzer = new PhpMethodExistsNameFinder(classReference);
    PhpUndefinedMethodInspection.Reachability reachability = PhpUndefinedMethodInspection.performReachingDefinition(analyzer, instruction);
    // The name recorded by the finder is used only when the reaching-definition result is not
    // UNDEFINED, so a name seen on a path that does not reach this access is dropped.
    final String methodName = reachability != PhpUndefinedMethodInspection.Reachability.UNDEFINED ? analyzer.myFoundMethodName : null;
    final Collection<String> res = new HashSet<>();
    ContainerUtil.addIfNotNull(res, methodName);

    // Method names configured on a PHPUnit mock builder are added as well. The cast yields null
    // when the instruction is not a variable access.
    res.addAll(PhpUndefinedMethodInspection.findMethodsFromPhpUnitMockBuilder(ObjectUtils.tryCast(instruction, PhpAccessVariableInstruction.class)));
    return res;
  }

  public static Collection<LookupElement> getMethodsNamesFromDfa(@Nullable PhpExpression classReference, Collection<? super String> visitedMethodNames) {
    final Collection<LookupElement> res = new ArrayList<>();
    if (classReference != null) {
      for (String methodName : findMethodsNamesFromDfa(classReference)) {
        // The shared visited set removes names that other sources have already added, and it is
        // updated here. Callers therefore see each name at most once across calls.
        if (visitedMethodNames.add(methodName)) {
          res.add(LookupElementBuilder.create(methodName).withIcon(PhpIcons.METHOD));
        }
      }
    }
    return res;
  }

  public static boolean isVersionCompareVersionArgument(@NotNull PsiElement position) {
    final PsiElement argument = position.getParent();
    final PsiElement parent = argument.getParent();
    if (parent instanceof ParameterList) {
      final PsiElement functionCall = parent.getParent();
      if (functionCall instanceof FunctionReference && PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference) functionCall, "version_compare")) {
        // Only the first two arguments of a global version_compare call are version strings.
        if (((FunctionReference) functionCall).getParameter(0) == argument || ((FunctionReference) functionCall).getParameter(1) == argument) {
          return true;
        }
      }
    }
    return false;
  }

  static PsiElement findPrevElement(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // Steps back over the typed prefix and one more character to reach the element just before the
    // completion prefix. For example, with offset 10 and prefix "ab", the lookup is at offset 7.
    return parameters.getOriginalFile().findElementAt(parameters.getOffset() - 1 - result.getPrefixMatcher().getPrefix().length());
  }

  public static @Nullable PhpClass findAnonymousClass(PsiElement position, String anonymousClassFqn) {
    // The part after the "__anonymous@" marker must be a decimal offset in the same file;
    // otherwise parseInt throws NumberFormatException. For example, "__anonymous@120" looks up the
    // class whose element covers offset 120.
    int anonymousClassOffset = Integer.parseInt(anonymousClassFqn.substring("__anonymous@".length()));
    return PsiTreeUtil.findElementOfClassAtOffset(position.getContainingFile(), anonymousClassOffset, PhpClass.class, true);
  }

  private static @NotNull Collection<PhpClass> findClasses(PhpExpression classReference, String fqn, PhpIndex index) {
    // For $this, the enclosing class is returned alone when its FQN matches. This avoids mixing in
    // index entries or local classes that share the same name.
    if (PhpLangUtil.isThisReference(classReference)) {
      final PhpClass containingClass = PhpClassImpl.getContainingClass(classReference);
      if (containingClass != null && PhpLangUtil.equalsClassNames(containingClass.getFQN(), fqn))
        return Collections.singleton(containingClass);
    }
    // Insertion order is kept and duplicates are merged: index results come first, then classes
    // declared locally.
    Collection<PhpClass> phpClasses = new LinkedHashSet<>(index.getAnyByFQN(fqn));
    phpClasses.addAll(PhpLangUtil.getLocalClasses(classReference, fqn));
    return phpClasses;
  }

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

  private static void fillContextByPosition(UsageContext usageContext, PsiElement position, PhpClass containingClass) {
    Method method = PhpPsiUtil.getParentOfClass(position, true, Method.class);
    // The scope comes from the enclosing method's modifier, or null outside a method.
    usageContext.setScope(method != null ? method.getModifier().getState() : null);
    usageContext.setTargetObjectClass(containingClass);
    usageContext.setClassForAccessFilter(containingClass);
    // Completion here has no qualifying class reference, so members are filtered by the containing
    // class itself.
    usageContext.setHavePredecessorClassReference(false);

    usageContext.setInAttribute(inAttribute(position));
  }

  public static void handleOverflow(CompletionResultSet set) {
    // The result set is incomplete, so completion is restarted on any prefix change to recompute
    // variants instead of filtering a truncated list.
    set.restartCompletionOnAnyPrefixChange();
    set.addLookupAdvertisement(AnalysisBundle.message("completion.not.all.variants.are.shown"));
  }

  private static boolean isInInterface(@Nullable PsiElement position) {
    final PhpClass containingClass = PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
    return containingClass != null && containingClass.isInterface();
  }

  private static boolean shouldAddClass(@NotNull PhpClass aClass, @NotNull ClassUsageContext context, @Nullable PhpClass current) {
    // Only plain classes qualify here; enums are handled by shouldAddEnum.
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

    // In extends or implements, readonly must match the current class. With no current class,
    // readonly classes are excluded.
    if ((context.isInExtends() || context.isInImplements()) && ((current == null && aClass.isReadonly()) ||
                                                                (current != null && aClass.isReadonly() != current.isReadonly()))) {
      return false;
    }

    return true;
  }

  private static boolean shouldAddEnum(@NotNull PhpClass aClass, @NotNull ClassUsageContext context) {
    if (!aClass.isEnum())
      return false;

    // Enums cannot be extended, implemented or instantiated, so they are left out in those
    // positions.
    if (context.isInExtends() || context.isInImplements() || context.isInNew())
      return false;

    return true;
  }

  public static boolean isSuitableForPhpDocMethodType(PsiElement position) {
    return position instanceof PhpDocMethod &&
           !PhpPsiUtil.isOfType(((PhpDocMethod)position).getPrevPsiSibling(), PhpDocElementTypes.phpDocMethodType);
  }

  private static Collection<PhpUse> getUses(PsiElement position) {
    final PhpUseList useList = PhpUseImpl.getUseList(position);
    // Inside a non-trait use list, existing imports are not offered, so an empty list is returned.
    if (useList != null && !useList.isTraitImport())
      return Collections.emptyList();

    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(position);
    if (scope == null)
      return Collections.emptyList();

    final Collection<PhpUse> uses = new SmartList<>();
    for (PhpUseList list : PhpCodeInsightUtil.collectImports(scope)) {
      for (PhpUse use : list.getDeclarations()) {
        String name = use.getName();
        // Imports with an empty or null name are skipped.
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

    // Returns null when the tagged name matches no declared parameter, or when the function has no
    // usable type.
    final Parameter actualParameter = ContainerUtil.find(function.getParameters(), parameter -> parameter.getName().equals(name));
    if (actualParameter == null)
      return null;

    final boolean variadic = actualParameter.isVariadic();
    final PhpType paramType = PhpDocUtil.getParameterType(actualParameter);
    if (paramType != null && !paramType.isEmpty()) {
      final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(function);

      final String parameterName = actualParameter.getName();
      if (variadic) {
        // For a variadic parameter the type is an array, so its element type is shown before
        // "...$name".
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

  public static boolean afterPhpDocRefAndStaticModifier(PsiElement position, PsiElement parent) {
    return parent instanceof PhpDocRef && PhpPsiUtil.isOfType(position.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC);
  }

  public static List<LookupElement> collectMembersOfClassByDocRef(@NotNull CompletionParameters parameters,
                                                                  @NotNull CompletionResultSet result,
                                                                  PsiElement position,
                                                                  PsiElement parent,
                                                                  boolean addFields) {
    final List<LookupElement> members = new SmartList<>();
    for (PhpDocLinkResolver.Result element : PhpDocLinkResolver.resolve(parent.getText(), position)) {
      final PhpClass phpClass = element.getPhpClass();
      if (phpClass != null) {
        // Magic members are included only on repeated invocation, for example a second Ctrl+Space.
        final boolean includeMagic = parameters.getInvocationCount() > 1;
        members.addAll(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, null));
        if (addFields)
          members.addAll(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, null));
      }
    }
    return members;

  }

  public static void addClassesAndFunctions(@NotNull CompletionParameters parameters,
                                            @NotNull ProcessingContext context,
                                            @NotNull CompletionResultSet result) {
    PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
    PHP_FUNC_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
  }

  /**
   * Strips a leading "${", "{$" or "$" from the prefix so that variable names match without the
   * sigil. For example, "{$fo" becomes "fo" and "$fo" becomes "fo".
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

}
