package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {

  protected static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {

    // remembers the last field name the analyzer produced a result for
    private static final class PhpFieldExistsNameFinder extends PhpUndefinedFieldInspection.PhpFieldExistsReachingDFAnalyzer {
      private String myFoundFieldName;

      private PhpFieldExistsNameFinder(@Nullable PhpExpression classReference) {
        super(classReference, null);
      }

      @Override
      protected @Nullable PhpReachingDefinitionDFAnalyzer.Result createResult(String methodNameInsideMethodExists, boolean result) {
        // This records the name passed to the latest createResult call, so after analysis it holds
        // the last name seen, not every name. It is set before delegating, so it is recorded even
        // when the super call returns null.
        myFoundFieldName = methodNameInsideMethodExists;
        return super.createResult(methodNameInsideMethodExists, result);
      }
    }
  }

  private static class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static void addTraitUseRuleTraits(@NotNull CompletionResultSet result, @NotNull PsiElement position, @NotNull PhpTraitUseRule traitUseRule) {
      // A method reference inside a trait use rule counts only when it lacks a class qualifier. A
      // class reference counts only right after insteadof, skipping whitespace.
      boolean methodReference = position instanceof MethodReference && !(position.getFirstChild() instanceof ClassReference);
      boolean classReference = PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(position, true), PhpTokenTypes.kwINSTEADOF);
      if (methodReference || classReference) {
        String traitToSkip = null;
        if (classReference) {
          // After insteadof, the trait already named on the left side of the rule is left out of
          // the variants.
          ClassReference traitReference = PhpCompletionContributor.getTraitReference(traitUseRule);
          if (traitReference != null) {
            traitToSkip = traitReference.getName();
          }
        }

        PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

        // Method-position completion gets the static context, while insteadof gets a non-static
        // one. Both are marked as in-class-use so the insert handlers treat them as trait
        // references.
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
              // An aliased use is offered under its alias. It is not resolved through the index,
              // because the alias has no index entry.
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
      // The parent of the original leaf is the reference being completed, and everything below is
      // decided by it and its own parent.
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      PsiElement parent = position != null ? position.getParent() : null;
      // A type declaration wrapper is skipped so that property and constant declarations are
      // recognised by their container.
      if (parent instanceof PhpTypeDeclaration) {
        parent = parent.getParent();
      }
      // Property types are offered only when typed properties are supported, and never inside an
      // interface.
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLASS_FIELDS) && (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(position.getProject()) || isInInterface(position))) {
        return;
      }

      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLASS_CONSTANTS) &&
          !PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(position.getProject())) {
        return;
      }

      boolean smart = parameters.getCompletionType() == CompletionType.SMART;

      if (parent instanceof PhpTraitUseRule) {
        addTraitUseRuleTraits(result, position, (PhpTraitUseRule) parent);

        // The first basic invocation, and every smart one, shows only the trait variants. A second
        // basic invocation falls through to ordinary class completion.
        if (parameters.getInvocationCount() <= 1 || smart) {
          if (!smart) {
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                            PhpCompletionContributor.getCompletionActionShortcut()));
          }
          return;
        }
      }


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

      if (parent instanceof PhpUse && (PhpUseImpl.isOfFunction((PhpUse) parent) || PhpUseImpl.isOfConst((PhpUse) parent))) {
        return;
      }

      // The second and later basic invocations widen to a plain non-constant context, so
      // kind-specific filtering is dropped.
      ClassUsageContext context = position instanceof ClassReference? PhpCompletionUtil.getUsageContext((ClassReference) position) :
                                  new ClassUsageContext(position instanceof ConstantReference);
      if (parameters.getInvocationCount() > 1 && !smart) {
        context = new ClassUsageContext(false);
      }

      boolean nsp = isNamespace(parameters.getPosition().getPrevSibling()) || getNamespaceNameForGroupUse(position) != null;
      // Restriction applies to smart completion always, and to the first basic invocation when a
      // namespace is typed or the prefix is empty. Otherwise all global classes are listed.
      boolean restrict = smart || parameters.getInvocationCount() <= 1
                                  && (nsp || result.getPrefixMatcher().getPrefix().isEmpty());

      if (restrict && !smart) {
        result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.global.variants",
                                                        PhpCompletionContributor.getCompletionActionShortcut()));
      }

      CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, processingContext, result);

      // The search for the enclosing class stops at a namespace, so code outside any class gets
      // null.
      PhpClass currentClass = (PhpClass) PhpPsiUtil.getParentByCondition(parent, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);

      // When a namespace qualifier is present, the type keywords, PHPDoc types and imported names
      // are skipped, since none of them can follow a namespace.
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
      // parent, self and static are offered after new, or in static or generic contexts. They are
      // left out in use, parameter, function, return type, type declaration and PHPDoc positions.
      if (!nsp && (context.isInNew() || (context.isGeneric() || context.isStatic()) && !(parent instanceof PhpUse) &&
                                        !(parent instanceof Parameter) &&
                                        !(parent instanceof Function) &&
                                        !(parent instanceof PhpReturnType) &&
                                        !context.isInTypeDeclaration() &&
                                        !(position instanceof PhpDocType) &&
                                        !(position instanceof PhpDocRef) &&
                                        !PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocMethodType) &&
                                        !isSuitableForPhpDocMethodType(position))) {
        // With no enclosing class, the keywords still appear with a null FQN.
        wrappedResult.addElement(getBindingKeyword("parent", context, project, currentClass != null ? currentClass.getSuperFQN() : null));
        wrappedResult.addElement(getBindingKeyword("self", context, project, currentClass != null ? currentClass.getFQN() : null));
        wrappedResult.addElement(getBindingKeyword("static", context, project, currentClass != null ? currentClass.getFQN() : null));
      }
    }

    private static void addUsedClassesAndNamespaces(@NotNull CompletionResultSetWrapper wrappedResult,
                                                    @NotNull PsiElement position,
                                                    @NotNull ClassUsageContext context) {
      for (PhpUse use : getUses(position)) {
        if (use != null && !PhpUseImpl.isOfFunction(use) && !PhpUseImpl.isOfConst(use)) {
          PhpClass aClass = PhpCompletionContributor.getClass(use);
          // A use that resolves to no class is still offered, because only resolved classes can be
          // filtered out.
          if (aClass == null || shouldAddElement(position, context, aClass)) {
            wrappedResult.addElement(createLookupElement(context, use));
          }
        }
      }
    }

    private static void addClassesContextAware(boolean nsp,
                                               @NotNull PsiElement position,
                                               @NotNull CompletionParameters parameters,
                                               @NotNull ClassUsageContext context,
                                               @NotNull CompletionResultSetWrapper result,
                                               boolean restrict) {
      PrefixMatcher matcher = result.getPrefixMatcher();
      // Fully qualified name matching is used only without a namespace qualifier and when the
      // setting enables it.
      PrefixMatcher prefixMatcher = !nsp && PhpVariantsUtil.fqcnCompletionEnabled() ? new PhpFqnPrefixMatcher(matcher) : matcher;
      PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

      Predicate<PhpClass> predicate =
        phpClass -> PhpVariantsUtil.lookupItemForClassAvailable(phpClass, context) &&
                    shouldAddElement(position, context, phpClass) &&
                    filterByNamespace(phpClass, restrict, position, parameters, nsp);

      // The fallback runs only when addVariants filled nothing past its limit and the context is
      // static or generic. Either path stopping early leads to handleOverflow on the unwrapped
      // result set.
      if (addVariants(context, prefixMatcher, phpIndex, predicate,
                      phpClass -> addLookupElement(phpClass, context, position, result)) ||
          ((context.isStatic() || context.isGeneric()) &&
           addClassElements(position, context, result, prefixMatcher, phpIndex, predicate))) {
        handleOverflow(result.getResult());
      }
    }

    private static boolean addClassElements(@NotNull PsiElement position,
                                            @NotNull ClassUsageContext context,
                                            @NotNull CompletionResultSetWrapper result,
                                            PrefixMatcher prefixMatcher,
                                            PhpIndex phpIndex,
                                            Predicate<PhpClass> predicate) {
      // The catch-all class listing is skipped inside PHPDoc comments and use statements.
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

    private static boolean addVariants(@NotNull ClassUsageContext context,
                                       @NotNull PrefixMatcher prefixMatcher,
                                       PhpIndex phpIndex,
                                       Predicate<PhpClass> predicate,
                                       Consumer<PhpClass> adder) {
      PhpCompletionUtil.LimitedProcessor<PhpClass> processor = new PhpCompletionUtil.LimitedProcessor<>(predicate, adder);
      if (context.isInInstanceof() || context.isInExtends()) {
        // Classes and interfaces go through one shared processor, so the limit counts both kinds
        // together. The boolean is true once a kind stops early, which short-circuits the next
        // kind and lets the caller report overflow.
        boolean result = !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.CLASS, prefixMatcher, processor);
        return result || !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.INTERFACE, prefixMatcher, processor);
      }
      if (context.isInImplements()) {
        // Interfaces come first here because an implements clause mostly wants interfaces, so they
        // fill the limited processor before classes do.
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

    private static boolean addAllClasses(@NotNull PrefixMatcher prefixMatcher, PhpIndex phpIndex, PhpCompletionUtil.LimitedProcessor<PhpClass> processor) {
      // The short-circuit order is classes, then interfaces, then traits. Once one kind stops
      // early, the later kinds are never queried.
      boolean result = !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.CLASS, prefixMatcher, processor);
      result = result || !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.INTERFACE, prefixMatcher, processor);
      return result || !PhpCompletionUtil.addClassEntries(phpIndex, PhpCompletionUtil.PhpClassKind.TRAIT, prefixMatcher, processor);
    }

    private static boolean filterByNamespace(PhpClass element,
                                             boolean restrict,
                                             PsiElement position,
                                             CompletionParameters parameters,
                                             boolean nsp) {
      if (restrict) {
        // Only for PHPDoc references is the namespace read from the sibling before the original
        // leaf. Other references pass null along with the position.
        PsiElement prev = position instanceof PhpDocRef ? parameters.getPosition().getOriginalElement().getPrevSibling() : null;
        String namespaceName = nsp ? getNamespace(prev, position) : null;
        // When not restricted, every class passes this filter.
        return PhpCompletionUtil.hasNamespace(namespaceName, false, element);
      }
      return true;
    }
  }
}
