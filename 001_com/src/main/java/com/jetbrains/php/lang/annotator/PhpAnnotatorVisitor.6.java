package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpUpdateTypeDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

import static com.jetbrains.php.PhpBundle.message;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

    private final @NotNull AnnotationHolder holder;


    /**
     * Compares every ordered pair of cases, so each duplicate pair is reported twice, once on each
     * case's expression. A case without an expression or without a value descriptor is never
     * compared.
     */
    private void checkBackedEnumUniqueValues(Collection<? extends PhpEnumCase> enumCases) {
        for (PhpEnumCase fCase : enumCases) {
            for (PhpEnumCase sCase : enumCases) {
                if (fCase == sCase) continue;
                PhpExpression fExpression = fCase.getExpression();
                PhpExpression sExpression = sCase.getExpression();
                PhpEnumCase.PhpDefaultValueDescriptor fDescriptor = fCase.getDefaultValueDescriptor();
                PhpEnumCase.PhpDefaultValueDescriptor sDescriptor = sCase.getDefaultValueDescriptor();
                // Matching is tried in both directions and then by PSI equivalence, so one side's
                // descriptor failing to recognize the other's expression does not hide a
                // duplicate.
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


    private static Map<String, PhpClass> fieldNamesToContainingClasses(Map<String, Pair<Field, PhpModifier>> constants) {
        return EntryStream.of(constants)
                .mapValues(p -> p.first.getContainingClass())
                .filterValues(Objects::nonNull)
                .toMap();
    }

    @NotNull
    private static Collection<String> findForbiddenMethodNames(PhpClass e) {
        var result =
                e.getMethods()
                        .stream().map(PhpNamedElement::getName)
                        .filter(PhpAnnotatorVisitor::isForbiddenEnumMethodName)
                        .collect(Collectors.toSet());
        return result;
    }


    private void checkEnumInterracesIndirectImplementation(PhpClass clazz, ASTNode nameNode) {
        PhpIndex index = PhpIndex.getInstance(clazz.getProject());
        if (clazz.isEnum()) {
            PhpType backedEnumType = clazz.getBackedEnumType();
            // An enum with no backing type must not reach BackedEnum, directly or through an
            // interface it extends.
            if (backedEnumType.isEmpty() && PhpType.findSuper("\\BackedEnum", clazz.getFQN(), index)) {
                createErrorAnnotation(holder, nameNode, message("non.backed.enum.cannot.implement.interface.backedenum"));
            }
        }
        else {
            // Interfaces may extend the enum interfaces. Only concrete non-enum classes are
            // reported, and BackedEnum is checked first so a class is reported once, naming the
            // more specific interface.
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
     * Returns true as soon as any super method lives in UnitEnum or BackedEnum. Returning false
     * from the processor stops the walk at the first hit.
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


    private void checkBackedEnumConsistency(PhpClass clazz) {
        PhpType type = clazz.getBackedEnumType();
        for (PhpEnumCase aCase : clazz.getEnumCases()) {
            PhpExpression expression = aCase.getExpression();
            // The case type is the global (resolved) type of the initializer. A case without an
            // initializer yields an empty type, which only matters when the enum is backed.
            PhpType expressionType = new PhpType().add(expression).global(clazz.getProject());

            if (!type.isEmpty()) {
                if (expression == null) {
                    PsiElement errorLocation = aCase;
                    createErrorAnnotation(holder, errorLocation, message("all.cases.of.backed.enum.must.have.a.value"),
                            new PhpDeleteEnumBackedTypeQuickFix(clazz));
                } else if (!expressionType.equals(type)) {
                    // The quick fix that updates the declared backing type is offered only when
                    // the declaration is reachable and the case type is int or string. Otherwise
                    // no fix is attached.
                    PhpBackedEnumTypeImpl backedDeclaration = clazz instanceof PhpClassImpl phpClass ? phpClass.getTypeDeclaration() : null;
                    ModCommandAction[] fixes = backedDeclaration != null  && isExpressionTypeIsSuitableForBackedEnum(expressionType)
                            ? new ModCommandAction[]{new PhpUpdateTypeDeclarationQuickFix(backedDeclaration, expressionType)}
                            : ModCommandAction.EMPTY_ARRAY;
                    createErrorAnnotation(holder, expression, message("enum.case.type.0.does.not.match.enum.backing.type.1", expressionType, type), fixes);
                }
            } else {
                if (expression != null) {
                    PhpDeleteCaseInitExpressionQuickFix deleteCaseInitQuickFix = new PhpDeleteCaseInitExpressionQuickFix(aCase);
                    // The quick fix that adds a backing type is offered only for int or string
                    // values. Removing the initializer is always offered.
                    ModCommandAction[] fixes = isExpressionTypeIsSuitableForBackedEnum(expressionType) ?
                            new ModCommandAction[]{deleteCaseInitQuickFix, new PhpAddEnumBackedTypeQuickFix(clazz, expressionType)}
                            : new ModCommandAction[]{deleteCaseInitQuickFix};

                    createErrorAnnotation(holder, expression, message("case.of.non.backed.enum.must.not.have.a.value"), fixes);
                }
            }
        }
    }


    /**
     * Uses exact equality, so a union such as int|string is not accepted.
     */
    private static boolean isExpressionTypeIsSuitableForBackedEnum(PhpType expressionType) {
        return expressionType.equals(PhpType.STRING) || expressionType.equals(PhpType.INT);
    }

    /**
     * A missing field on either side counts as compatible. Otherwise access and finality must
     * match. The default value is then accepted when there are no matchers, no default, or at
     * least one matcher that accepts it.
     */
    private static boolean fieldsAreCompatible(@Nullable Field field, @Nullable Field another) {
        if (field == null || another == null) return true;
        if (!field.getModifier().getAccess().equals(another.getModifier().getAccess())) return false;
        if (field.getModifier().isFinal() != another.getModifier().isFinal()) return false;
        Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>
                matchers = PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher(field);
        PsiElement defaultValue = another.getDefaultValue();
        return matchers.isEmpty() || defaultValue == null ||
                ContainerUtil.exists(matchers, matcher -> matcher.match(defaultValue));
    }

    /**
     * Constants, doc properties and real fields each have their own name set, so one name may
     * appear once in each group. The docProperties flag chooses which group's duplicates get
     * reported, so a single pass reports each one once.
     */
    private void markDuplicateFields(PhpClass clazz, boolean docProperties) {
        final Set<String> constantNames = new HashSet<>();

        PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
            final Set<String> propNames = new HashSet<>();
            final Set<String> fieldNames = new HashSet<>();

            @Override
            public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
                // Synthetic renamable fields are skipped so they are never counted as duplicates
                // of the real members.
                if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) return true;

                final Set<String> names =
                        field.isConstant() ? constantNames :
                                PhpPsiUtil.getParentOfClass(field, true, PhpDocComment.class) != null ? propNames : fieldNames;

                final String name = field.getName();

                // Elements with an empty name are ignored, so unnamed or incomplete declarations
                // never produce a duplicate error.
                if (!StringUtil.isEmpty(name) && !names.add(name)) {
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

                // Plain properties in an interface are errors. From PHP 8.4 only hooked properties
                // are allowed, so adding hooks is offered as the fix there.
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


    private void checkDuplicatedCasesNames(PhpClass clazz, Map<String, PhpClass> newMembers) {
        Collection<? extends PhpEnumCase> cases = clazz.getEnumCases();
        Set<String> casesName = new HashSet<>();
        for (PhpEnumCase aCase : cases) {
            PsiElement nameIdentifier = aCase.getNameIdentifier();
            if (nameIdentifier == null) continue;
            String name = aCase.getName();
            // A case whose name equals a constant is reported with the constant message. The
            // wording depends on whether that constant belongs to this class or was inherited from
            // an interface.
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
     * A field with a default value is offered conversion to a constant only when the class has no
     * other member of that name. Otherwise deletion is offered.
     */
    private static @NotNull ModCommandAction getFix(Field field, PhpClass clazz) {
        return field.getDefaultValue() != null && clazz.findFieldByName(field.getName(), true) == null ?
                new PhpReplaceWithConstantQuickFix(field) :
                new PhpDeleteFieldQuickFix(field);
    }


    /**
     * Reports a trait method that will not be applied because a method of the same name,
     * case-insensitively, already came from another trait. Use lists and aliases are checked in
     * source order, and the first occurrence wins.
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

                // distinct() removes the same method reached twice through nested traits.
                // Otherwise it would be compared with itself and could be reported as a conflict.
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
                String alias = rule.getAlias();
                // Aliases made with insteadof, and aliases shadowed by a method of the class
                // itself, cannot collide, so they are skipped.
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

                // An empty exclusion set is passed, so an alias that collides is always reported
                // unless both names come from the same trait.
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

    @NotNull
    private static Set<String> getTraitsExcludedFromConflicts(@NotNull PhpClass phpClass, PhpIndex index, Collection<? super PhpClass> visited) {
        if (!visited.add(phpClass)) {
            return Collections.emptySet();
        }
        Set<String> res = CollectionFactory.createCaseInsensitiveStringSet();
        Set<String> exclusions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(phpClass.traitUseRules().toList()).keySet();
        // From PHP 7.3 on, the keys are turned into method signatures and resolved through the
        // index. This way they compare against the containing-trait FQN that
        // getConflictingTraitFqn returns on the same levels.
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

    @NotNull
    private static String getConflictingTraitFqn(@NotNull Method traitMethod, @NotNull String originalTraitFqn) {
        // From PHP 7.3 on, a method is attributed to the trait that declares it, not to the trait
        // named in the use statement. One trait pulled in through two paths is then not reported
        // as colliding with itself.
        if (PhpProjectConfigurationFacade.getInstance(traitMethod.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP730)) {
            final PhpClass containingClass = traitMethod.getContainingClass();
            if (containingClass != null) {
                return containingClass.getFQN();
            }
        }

        return originalTraitFqn;
    }

    /**
     * Collects a trait's own methods plus those of the traits it uses, depth first. A nested
     * method whose name an outer trait already declares is dropped, because the outer one takes
     * precedence. Each used trait is visited only once through the shared visited set, which also
     * stops use cycles.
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
        // Methods named in this trait's own conflict-resolution rules are dropped by FQN. This
        // covers the nested methods appended above as well as the trait's own.
        return result.filter(m -> !conflictResolutions.contains(m.getFQN()));
    }

    private static @NotNull @Unmodifiable Collection<String> unionMethodsNames(Collection<String> alreadyImplementedNamesWithCurrent, List<? extends Method> methods) {
        return ContainerUtil.union(
                alreadyImplementedNamesWithCurrent,
                ContainerUtil.map2Set(methods, method -> method.getName())
        );
    }

    private static boolean canConflict(@Nullable Method traitMethod) {
        return traitMethod != null && !(traitMethod instanceof PhpDocMethod) && !traitMethod.isAbstract();
    }

    @Nullable
    private static String getTargetReferenceFqn(@NotNull PhpUse declaration) {
        PhpReference reference = declaration.getTargetReference();
        return reference != null ? reference.getFQN() : null;
    }


    private static void checkTraitMethodDoestConflictWithExisting(
            AnnotationHolder holder,
            Map<String, String> usedMethodsFromTraits,
            PsiElement elementToRegisterError,
            Collection<String> traitMethodsExcludedFromConflicts,
            String methodName,
            String traitFqn
    ) {
        // A method name seen twice collides only when the two traits differ and neither trait's
        // copy is excluded by a conflict-resolution rule; entries use the form
        // "TraitFqn.methodName". The map is case-insensitive, so "foo" from one trait and "FOO"
        // from another also collide.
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
        // The entry is always overwritten with the latest trait, so a third occurrence is checked
        // against the second one, not the first.
        usedMethodsFromTraits.put(methodName, traitFqn);
    }


    private static void addAllSuperInterfaces(@NotNull ClassReference reference, @NotNull Set<? super String> interfaces) {
        PsiElement phpClass = reference.resolve();
        // The interface hierarchy is walked only if its FQN has not been collected yet, which
        // avoids repeated walks of shared parents.
        if (phpClass instanceof PhpClass && !interfaces.contains(((PhpClass) phpClass).getFQN())) {
            PhpClassHierarchyUtils.processSuperInterfaces((PhpClass) phpClass, true, true, superInterface -> interfaces.add(superInterface.getFQN()));
        }
    }

    public static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @Nls @NotNull String message) {
        // Zero-length nodes are skipped, since an empty range would give an annotation that cannot
        // be seen.
        if (node != null && node.getTextLength() != 0) {
            holder.newAnnotation(HighlightSeverity.ERROR, message).range(node).create();
        }
    }
}
