package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.phpunit.PhpUnitCoversClassInsertHandler;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpUnitDataProviderAttributeReferenceContributor;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {

  protected static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      result = patchResultIfNeeded(result);
      PsiElement position = parameters.getPosition();
      final boolean global = isGlobal(position);
      // A second invocation of completion, or a position after the global keyword, widens the
      // variants to all globals.
      boolean allGlobals = parameters.getInvocationCount() > 1 || global;
      final PhpUseList useList = PhpUseImpl.getUseList(position);
      if (useList != null) {
        // Global variants are never offered inside a use list, even on repeated invocation or
        // after a global keyword.
        allGlobals = false;
        // Inside a closure's use list, variants are collected from the scope around the closure
        // expression rather than from the use clause itself.
        position = useList.getParent().getParent();
      }
      else if (!allGlobals) {
        // The hint about pressing again is shown only when globals are not already included and
        // the caret is not in a use list.
        result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.global.variants", getCompletionActionShortcut()));
      }

      // No variable variants after a namespace token or at a foreach key or value position.
      if (isNamespace(position.getPrevSibling()) || isForeachKeyOrValue(position)) {
        return;
      }

      boolean smart = parameters.getCompletionType() == CompletionType.SMART;
      // Superglobals are left out for smart completion, after global, inside a use list, and
      // inside list(), isset() or unset() unless globals were explicitly requested.
      boolean allSuperGlobals = !smart && !global && useList == null && (allGlobals || (!isList(position) && !isIssetOrUnset(position)));

      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);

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
      final PsiReference reference = position.getContainingFile().findReferenceAt(parameters.getOffset());

      // Global variables are offered only when the reference at the offset is the data provider's
      // global variable callback reference.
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
      if (afterPhpDocRefAndStaticModifier(position, parent)) {
        result.addAllElements(collectMembersOfClassByDocRef(parameters, result, position, parent, false));
      }
      else {
        final PhpClass containingClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
        if (containingClass != null) {
          // Test methods are skipped because a data provider is expected to be a non-test method.
          for (Method m : containingClass.getOwnMethods()) {
            if (!PhpUnitUtil.isTestMethod(m)) {
              result.addElement(new PhpLookupElement(m));
            }
          }
          // On the first invocation only the containing class's own methods are shown; a second
          // invocation adds classes and functions.
          if(parameters.getInvocationCount() <= 1) {
            result.stopHere();
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));

            return;
          }
        }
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

      // Without a preceding static token the tag expects a class name, so only classes are
      // offered.
      if (!PhpPsiUtil.isOfType(position.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC)) {
        addNonTestClasses(parameters, result, position, phpIndex);
        return;
      }

      final PsiElement parent = position.getParent();
      if (afterPhpDocRefAndStaticModifier(position, parent)) {
        for (final LookupElement e : collectMembersOfClassByDocRef(parameters, result, position, parent, false)) {
          //noinspection DataFlowIssue
          ((PhpLookupElement)e).handler = null;
          result.addElement(e);
        }

        if (parameters.getInvocationCount() > 1) {
          // Each access modifier is offered in two forms, for example "<public>" and "<!public>",
          // only on the second invocation.
          for (final PhpModifier.Access access : PhpModifier.Access.values()) {
            result.addElement(LookupElementBuilder.create("<" + access.toString() + ">").withIcon(PhpIcons.METHOD));
            result.addElement(LookupElementBuilder.create("<!" + access.toString() + ">").withIcon(PhpIcons.METHOD));
          }
        }
      }
      else {
        final PhpClass containingClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
        // The covered class name may be null, in which case plain functions are offered instead of
        // methods.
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
        // Magic methods are included only when completion is invoked more than once.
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

    private static void addNonTestClasses(@NotNull CompletionParameters parameters,
                                          @NotNull CompletionResultSet result,
                                          @NotNull PsiElement position,
                                          @NotNull PhpIndex phpIndex) {
      final String namespace = getNamespace(position.getPrevSibling(), position);
      // A null namespace means no namespace filter; test classes are always excluded.
      final Predicate<PhpClass> predicate = clazz -> (namespace == null || PhpLangUtil.equalsNamespaceNames(clazz.getNamespaceName(), namespace))
                                                     && !PhpUnitUtil.isTestClass(clazz, false);
      final Consumer<PhpClass> adder = clazz -> {
        final PhpLookupElement item = PhpVariantsUtil.getLookupItem(clazz, null);
        // Covered classes use their own insert handler instead of the default class handler.
        item.handler = PhpUnitCoversClassInsertHandler.INSTANCE;
        result.addElement(item);
      };
      PhpCompletionUtil.addClasses(phpIndex, result.getPrefixMatcher(), predicate, adder);

      // The first invocation offers only these classes and stops other contributors; pressing
      // again lets other results through.
      if (parameters.getInvocationCount() <= 1) {
        result.stopHere();
        result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
      }
    }
  }

  private static final class PhpParameterFromTagLookupElement extends LookupElement {
    private final String myTypeHint;
    private final String myName;

    private PhpParameterFromTagLookupElement(PhpDocParamTag tag, Function function) {
      Project project = tag.getProject();
      // The type hint is computed once, for the project's current language level, and may be
      // empty.
      myTypeHint = PhpAddMethodDeclarationQuickFix.createTypeHint(PhpLanguageLevel.current(project), tag.getGlobalType(), function, false, false);
      myName = tag.getVarName();
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
      super.handleInsert(context);
      // The caret sits right after the inserted text, so the element one character back belongs to
      // the new parameter.
      PsiElement at = context.getFile().findElementAt(context.getEditor().getCaretModel().getOffset() - 1);
      Parameter parameter = PhpPsiUtil.getParentOfClass(at, false, Parameter.class);
      // Insertion outside a parameter keeps the plain name without a type hint.
      if (parameter == null) return;
      // Do not add type hint if there is already a suggestion for some class (like ArrayAccess|iterable)
      @SuppressWarnings("DataFlowIssue") PhpTypeDeclaration typeDeclaration = PsiTreeUtil.getChildOfType(parameter, PhpTypeDeclaration.class);
      PsiElement classReference = typeDeclaration != null ? ContainerUtil.getFirstItem(typeDeclaration.getClassReferences()) : null;
      // The parameter is rebuilt with the hint prepended, for example "int" and "$a" give "int
      // $a", and then replaces the original element.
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
      // An empty hint is not shown as type text.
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
      // "text" is always offered, ahead of the injectable language IDs.
      result.addElement(LookupElementBuilder.create("text"));
      final Collection<Language> languages = Language.getRegisteredLanguages();
      for (Language language : languages) {
        if (LanguageUtil.isInjectableLanguage(language)) {
          final String id = language.getID();
          // Languages with an empty ID are skipped so no blank variant appears.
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
      // Outside a function, or for a function without a doc comment, nothing is suggested.
      if (function == null) return;

      PhpDocComment comment = function.getDocComment();
      if (comment == null) return;

      // Doc tags already bound to a declared parameter are collected so only tags without a
      // parameter are suggested.
      final Set<PhpDocParamTag> tagsForExistingParameters = ContainerUtil.map2Set(function.getParameters(), param -> param.getDocTag());

      comment.getParamTags().stream()
          .filter(paramTag -> !tagsForExistingParameters.contains(paramTag))
          .map(paramTag -> new PhpParameterFromTagLookupElement(paramTag, function))
          .forEach(result::addElement);
    }
  }

}
