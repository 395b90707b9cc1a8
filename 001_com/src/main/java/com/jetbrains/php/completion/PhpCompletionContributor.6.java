package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedMethodInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {

  protected static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static final String META_NAMESPACE_NAME = PhpLangUtil.toName("\\PHPSTORM_META\\");

    /**
     * Reaching-definition analyzer that also keeps the last field name seen by the existence check
     * it runs.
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
      final PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      boolean smart = parameters.getCompletionType() == CompletionType.SMART;

      // No member completion after a namespace separator, in foreach key or value, in a closure
      // `use` list or in a `global` statement, since those spots take names rather than members.
      if (isNamespace(parameters.getPosition().getPrevSibling()) ||
          isForeachKeyOrValue(position) ||
          isClosureUse(position) ||
          isGlobal(position)) {
        return;
      }

      // Property hook names go straight to the raw result, before the wrapper that tracks added
      // names.
      addPropertyHooksReference(position, result);

      final Set<String> addedFieldNames = new HashSet<>();
      final Set<String> addedMethodNames = new HashSet<>();

      CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapMemorableResult(
        parameters, context, result, addedFieldNames, addedMethodNames
      );

      if (position instanceof ConstantReference) {
        PhpClass phpClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);

        if (phpClass != null) {
          UsageContext usageContext = new UsageContext(PhpModifier.State.DYNAMIC);
          fillContextByPosition(usageContext, position, phpClass);
          // Magic members are shown only on a repeated invocation or when the typed prefix already
          // starts with a double underscore; otherwise a hint says to press again.
          boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");

          if (!includeMagic) {
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                            getCompletionActionShortcut()));
          }

          // Methods are left out in default values and in isset/unset, where only fields make
          // sense.
          if (!isDefaultValue(position) && !isIssetOrUnset(position)) {
            wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
          }
          wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));
        }
      }
      else if (position instanceof MemberReference || position instanceof PhpCallableMethod) {
        PsiElement parent = position.getParent();

        PhpExpression classReference;

        if (parent instanceof PhpTraitUseRule) {
          addTraitUseRuleMethods(result, position, (PhpTraitUseRule)parent);

          // In a trait use rule a first basic invocation, or smart completion, shows only trait
          // methods; a repeated basic invocation goes on to full member completion.
          if (parameters.getInvocationCount() <= 1 || smart) {
            if (!smart) {
              result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                              getCompletionActionShortcut()));
            }
            return;
          }
        }

        classReference = position instanceof MemberReference
                         ? ((MemberReference)position).getClassReference()
                         : ((PhpCallableMethod)position).getClassReference();

        if (classReference == null) {
          return;
        }

        PhpType phpType = classReference.getGlobalType();
        PsiFile containingFile = classReference.getContainingFile();

        // Inside an expression code fragment the reference is also resolved through the fragment,
        // and the types of all targets are merged into a fresh type so the original is not
        // changed.
        if (classReference instanceof PhpReference && containingFile instanceof PhpExpressionCodeFragment) {
          phpType = new PhpType().add(phpType);
          StreamEx.of(((PhpExpressionCodeFragment)containingFile).resolve((PhpReference)classReference))
            .select(PhpTypedElement.class)
            .map(PhpTypedElement::getGlobalType)
            .forEach(phpType::add);
        }

        String name = classReference.getName();

        if (StringUtil.isNotEmpty(name)) {
          final PhpDebugRuntimeEnvironment runtime = PhpDebugUtil.getCurrentRuntimeEnvironment(classReference.getProject());

          // While a debug session is active, the runtime type of the named value is merged in, so
          // members of the object as it really is are offered.
          if (runtime != null) {
            phpType = new PhpType().add(phpType).add(runtime.getType(name));
          }
        }

        final boolean isStatic = position instanceof MemberReference ? ((MemberReference)position).isStatic()
                                                                     : ((PhpCallableMethod)position).isStatic();
        // A callable method carries no reference type of its own, so it is derived from whether
        // the access is static.
        PhpModifier.State referenceType = position instanceof MemberReference
                                          ? ((MemberReference)position).getReferenceType()
                                          : isStatic ? PhpModifier.State.STATIC : PhpModifier.State.DYNAMIC;

        UsageContext usageContext = new UsageContext(referenceType);
        usageContext.setHavePredecessorClassReference(true);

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

          // `$this` and `static` name no class, so the chain is walked left through nested member
          // references until a concrete type appears; it relies on every member reference in that
          // chain having a class reference.
          while (classReference instanceof MemberReference &&
                 ("$this".equals(fqn) || "static".equals(fqn))) {
            classReference = ((MemberReference)classReference).getClassReference();
            assert classReference != null;
            fqn = ContainerUtil.getFirstItem(classReference.getGlobalType().getTypesSorted());
          }

          // If the chain ends in a plain variable that is still `$this` or `static`, the enclosing
          // class stands in; outside any class this type is skipped.
          if (classReference instanceof Variable && ("$this".equals(fqn) || "static".equals(fqn))) {
            final PhpClass aClass = PhpPsiUtil.getParentOfClass(classReference, PhpClass.class);

            if (aClass == null) {
              continue;
            }

            fqn = aClass.getFQN();
          }

          // For a `class-string` type the first parametrised part of the generic instantiation is
          // used as the class, so members of the named class are offered rather than members of
          // the string type.
          if (fqn.startsWith("\\class-string") && genericInstantiationType != null) {
            List<String> parts = PhpType.getParametrizedParts(genericInstantiationType);

            if (!parts.isEmpty()) {
              fqn = parts.get(0);
            }
          }

          final PhpIndex index = PhpIndex.getInstance(project);
          Deque<PhpClass> classes = new ArrayDeque<>(findClasses(classReference, fqn, index));

          // A static access on a variable may hold a class name at runtime, so every class the
          // variable may name is added as well.
          if (isStatic && classReference instanceof Variable) {
            for (String dynamicFQN : ClassReferenceImpl.inferDynamicClassReferenceFQNs((Variable)classReference)) {
              classes.addAll(index.getAnyByFQN(dynamicFQN));
            }
          }

          // Adds the enclosing class for a `$this` reference even when the type lookup found
          // nothing.
          if (PhpLangUtil.isThisReference(classReference)) {
            ContainerUtil.addIfNotNull(classes, PhpPsiUtil.getParentOfClass(classReference, PhpClass.class));
          }

          //noinspection ConstantConditions
          while (!classes.isEmpty()) {
            PhpClass phpClass = classes.removeFirst();

            if (phpClass.isTrait()) {
              Collection<PhpClass> users = index.getNestedTraitUsages(phpClass, null);

              classes.addAll(users);
              usageContext.setTraitUsers(new HashSet<>(users));
            }

            addMembersForClass((PhpReference)position, wrappedResult, parent, name, usageContext, includeMagic, phpClass);
          }

          // Handle anonymous classes
          if (fqn != null && fqn.startsWith("__anonymous@")) {
            PhpClass anonymousClass = findAnonymousClass(position, fqn);
            if (anonymousClass != null)
              addMembersForClass((PhpReference)position, wrappedResult, parent, name, usageContext, includeMagic, anonymousClass);
          }
        }

        PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
        getMethodsNamesFromDfa(classReference, addedMethodNames).forEach(wrappedResult::addElement);

        PhpFieldExistsNameFinder fieldExistsNameFinder = new PhpFieldExistsNameFinder(classReference);

        // A field name proven by an existence check on this object is offered as long as the
        // reaching-definition pass does not report it as undefined; the name set stops it from
        // appearing twice.
        if (position instanceof FieldReference &&
            PhpUndefinedMethodInspection.performReachingDefinition(fieldExistsNameFinder, instruction) !=
            PhpUndefinedMethodInspection.Reachability.UNDEFINED) {
          final String fieldName = fieldExistsNameFinder.myFoundFieldName;

          if (fieldName != null && addedFieldNames.add(fieldName)) {
            wrappedResult.addElement(LookupElementBuilder.create(fieldName).withIcon(PhpIcons.FIELD));
          }
        }

        // Fields written earlier on this object in the same flow are offered with their inferred
        // type, skipping names already added.
        if (instruction != null && position instanceof FieldReference) {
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

        // `::class` is offered only on static access that does not go through `$this`, and only
        // where the language level supports class name constants.
        if (usageContext.getState().isStatic() &&
            !usageContext.isThis() &&
            PhpLanguageFeature.CLASS_NAME_CONST.isSupported(position.getProject())) {
          wrappedResult.addElement(LookupElementBuilder.create("class"));
        }
      }
    }

    /**
     * Offers `set` and `get` only for `parent::$prop::` style access written inside a property
     * hook that comes before any enclosing class, on language levels with property hooks.
     */
    private static void addPropertyHooksReference(PsiElement position, CompletionResultSet result) {
      if (!PhpLanguageFeature.PROPERTY_HOOKS.isSupported(position.getProject())) {
        return;
      }
      MemberReference reference = (MemberReference)ObjectUtils.tryCast(position, MemberReference.class);
      if (reference == null) {
        return;
      }
      FieldReference parentFieldReference = (FieldReference)ObjectUtils.tryCast(reference.getClassReference(), FieldReference.class);
      if (parentFieldReference == null) {
        return;
      }
      ClassReference parentReference = (ClassReference)ObjectUtils.tryCast(parentFieldReference.getClassReference(), ClassReference.class);
      if (parentReference == null || !"parent".equals(parentReference.getName())) {
        return;
      }
      if (PhpPsiUtil.getParentByCondition(reference, PhpPropertyHook.INSTANCEOF, PhpClass.INSTANCEOF) == null) {
        return;
      }
      PhpCompletionContributorPhpMemberRefCompletionProviderClosure handler =
        new PhpCompletionContributorPhpMemberRefCompletionProviderClosure();
      result.addAllElements(ContainerUtil.map(List.of("set", "get"),
                                              hookName -> _lambda$addPropertyHooksReference$1(handler, hookName)));
    }

    /**
     * Adds the methods, fields and enum cases of one target class, with access filtered against
     * the class around the position; for `$this` outside any class the current scope is resolved
     * with private access.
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

      // Methods are skipped in default values, in multi-assignment targets, and in a
      // variable-variable position unless it follows an opening brace.
      if (!isDefaultValue(position) &&
          !VariableImpl.inMultiAssignment(parent) &&
          !(parent instanceof Variable && !PhpPsiUtil.isOfType(position.getPrevSibling(), PhpTokenTypes.chLBRACE))) {

        // In meta namespace files every method is offered through a separate mapping without the
        // magic filter.
        if (isPositionInMeta(position)) {
          result.addAllElements(ContainerUtil.map(c.getMethods(), method -> _lambda$addMembersForClass$2(context, method)));
        } else {
          // Includes methods contributed by generic mixins
          Collection<LookupElement> methodElements = getMethodLookupElements(context, includeMagic, c);
          result.addAllElements(methodElements);
        }
      }

      // Fields are not offered where a method is required.
      if (!(position instanceof MethodReference) && !(position instanceof PhpCallableMethod)) {
        // Fields contributed by generic mixins need a walk over the hierarchy
        if (context.getGenericInstantiationType() != null && c.hasGenericMixins()) {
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
     * Collects the methods of the whole hierarchy, generic mixins included, into a map by name
     * before turning them into lookup items; the set removes repeated entries.
     */
    private static @NotNull Collection<LookupElement> getMethodLookupElements(UsageContext context,
                                                                              boolean includeMagic,
                                                                              PhpClass c) {
      Collection<LookupElement> methodElements = new HashSet<>();

      Map<String, Method> allMethods = new HashMap<>();
      PhpClassHierarchyUtils.HierarchyMethodProcessor methodsProcessor = PhpClassImpl.getCollectingMethodProcessor(allMethods);

      PhpClassHierarchyUtils.processMethodsWithGenericMixins(c, c,
                                                             (method, subClass, baseClass) -> _lambda$getMethodLookupElements$3(
                                                               methodsProcessor, context, methodElements, includeMagic,
                                                               method, subClass, baseClass),
                                                             false, true, context.getGenericInstantiationType());

      methodElements.addAll(PhpVariantsUtil.getLookupItems(allMethods.values(), includeMagic, context));

      return methodElements;
    }

    /**
     * Walks the fields of the hierarchy, generic mixins included; each field becomes its own
     * lookup item and the set removes duplicates.
     */
    private static @NotNull Collection<LookupElement> getFieldLookupElements(UsageContext context,
                                                                             boolean includeMagic,
                                                                             PhpClass phpClass) {
      Collection<LookupElement> fieldElements = new HashSet<>();

      PhpClassHierarchyUtils.processFieldsWithGenericMixins(phpClass, phpClass,
                                                            (fieldItem, subClass, baseClass) -> _lambda$getFieldLookupElements$4(
                                                              fieldElements, includeMagic, context,
                                                              fieldItem, subClass, baseClass),
                                                            false, true, context.getGenericInstantiationType());

      return fieldElements;
    }

    /**
     * With one resolvable trait reference only that trait's methods are offered; otherwise every
     * trait named in the rule is looked up in the index.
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

    private static void addTraitMethods(@NotNull final CompletionResultSet result,
                                        @Nullable final PhpClass phpClass,
                                        @NotNull final PhpClass trait) {
      // The parent state and the class that uses the trait as the access filter let private trait
      // methods be listed; magic methods are never included here.
      final UsageContext usageContext = new UsageContext(PhpModifier.State.PARENT);
      usageContext.setClassForAccessFilter(phpClass);
      usageContext.setTargetObjectClass(trait);
      result.addAllElements(PhpVariantsUtil.getLookupItems(trait.getMethods(), false, usageContext));
    }

    /**
     * True only inside the meta namespace of a file that the type provider accepts as meta, using
     * the original file rather than the completion copy.
     */
    private static boolean isPositionInMeta(@NotNull final PhpReference position) {
      final PhpNamespace namespace = PsiTreeUtil.getTopmostParentOfType(position, PhpNamespace.class);
      return namespace != null && META_NAMESPACE_NAME.equals(namespace.getName()) &&
             PhpParameterBasedTypeProvider.isMeta(position.getOriginalElement().getContainingFile().getOriginalFile());
    }

    private static boolean _lambda$getFieldLookupElements$4(Collection<LookupElement> fieldElements,
                                                            boolean includeMagic,
                                                            UsageContext usageContext,
                                                            Field member,
                                                            PhpClass subClass,
                                                            PhpClass baseClass) {
      fieldElements.addAll(PhpVariantsUtil.getLookupItems(Collections.singleton(member), includeMagic, usageContext));
      // Returns true so the hierarchy walk keeps going.
      return true;
    }
  }
}
