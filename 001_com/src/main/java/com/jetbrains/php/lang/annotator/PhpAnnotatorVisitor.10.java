package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.type.PhpUpdateTypeDeclarationQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  @Override
  public void visitPhpTypeDeclaration(final @NotNull PhpTypeDeclaration typeDeclaration) {
    final Project project = typeDeclaration.getProject();
    if (PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(project)) {
      checkCorrectIntersectionAndUnionGroupUsage(typeDeclaration);
    }

    if (typeDeclaration instanceof PhpBackedEnumTypeImpl) {
      PhpType type = typeDeclaration.getGlobalType();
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

    // Reports "?null": the marker on the first child is redundant when null is the only reference.
    if (haveNullReference && classReferences.size() == 1 && typeDeclaration.isNullable()) {
      createErrorAnnotation(holder, typeDeclaration.getFirstChild(), PhpBundle.message("null.cannot.be.marked.as.nullable"),
                            new PhpDeleteElementQuickFix(typeDeclaration.getFirstChild()));
    }

    for (final ClassReference reference : classReferences) {
      boolean isVoid = isVoid(reference);
      // With union support, void in a return type or mixed anywhere must stand alone; this branch
      // takes priority over the void-position check below.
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
        // never must stand alone first; the return-position check applies only when it is the
        // single reference.
        if (classReferences.size() > 1) {
          createErrorAnnotation(holder, reference,
                                PhpBundle.message("can.only.be.used.as.standalone.type", StringUtil.capitalize(reference.getText())));
        }
        else if (!(typeDeclaration instanceof PhpReturnType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("never.can.only.be.used.as.return.type"));
        }
      }
      if (getPluralDimension(reference) > 0) {
        createErrorAnnotation(holder, getRangeUntilLastBracket(reference), PhpBundle.message("plural.types.are.not.allowed.in.real.types"),
                              new PhpRemoveBracketsFix(), new PhpUpdateTypeFix());
      }
      if (isIntersectionTypeSupported && isIntersectionType && !isTypeCanBePartOfIntersection(reference)) {

        ArrayList<CommonIntentionAction> fixes = new ArrayList<>();

        // Removal is withheld only when the declaration has exactly two references, one of them
        // null, and this reference is not nullable.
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
        // Mixing "&" and "|" without groups is reported; grouping is offered only where the
        // language supports it and no group exists yet.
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
        final boolean nullReferenceExists = ((PhpTypeDeclarationImpl)typeDeclaration).findNullReference() != null;
        // With more than one type, every "?" marker is reported, since the "?" form cannot combine
        // with a union or intersection.
        SyntaxTraverser.psiApi().children(typeDeclaration)
          .filter(element -> PhpPsiUtil.isOfType(element, PhpTokenTypes.opQUEST))
          .forEach(element -> registerInvalidNullabilityNotationError(element, nullReferenceExists, isIntersectionType));
      }
      else if (typeDeclaration.isNullable() && classReferences.size() == 1 &&
               ((ClassReference)ContainerUtil.getFirstItem(classReferences)).resolveLocalType().equals(PhpType.MIXED)) {
        final PsiElement quest = typeDeclaration.getFirstChild();
        createErrorAnnotation(holder, quest, PhpBundle.message("union.types.mixed.cannot.be.nullable"),
                              new PhpDeleteElementQuickFix(quest, PhpBundle.message("quick.fix.delete", "?")));
      }
    }
  }

  private void checkCorrectIntersectionAndUnionGroupUsage(PhpTypeDeclaration declaration) {
    List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(declaration);
    if (groups.isEmpty()) return;

    // A single group with no references beside it is not part of a union, so unwrapping is
    // offered.
    if (groups.size() == 1 && PhpTypeDeclarationImpl.getDirectClassReferences(declaration).isEmpty()) {
      createErrorAnnotation(
        holder,
        declaration,
        PhpBundle.message("usage.of.intersection.types.grouping.is.allowed.only.as.part.of.union.type"),
        new PhpUnwrapClassReferenceGroupQuickFix(declaration)
      );
    }

    // An intersection at the top level with a group inside is reported separately, offering a
    // switch to a union; both this and the check above can fire for the same declaration.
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

  private void checkPipeOperatorInsideGroups(PhpTypeDeclaration declaration, List<? extends PsiElement> groups) {
    for (PsiElement group : groups) {
      Collection<ClassReference> classReferences = PhpTypeDeclarationImpl.getDirectClassReferences(group);
      // A group holding a single reference is reported as needless grouping instead of being
      // checked for "|".
      if (classReferences.size() == 1) {
        createErrorAnnotation(
          holder,
          group,
          PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
          new PhpUnwrapClassReferenceQuickFix(group)
        );
      }
      else {
        // The DNF form is recomputed for each pipe, since it depends only on the declaration;
        // per-pipe "&" fixes are reported only when no rewrite exists.
        for (PsiElement pipe : PhpPsiUtil.getChildrenOfType(group, PhpTokenTypes.opBIT_OR)) {
          String dnfForm = computeDnfForm(declaration);
          if (dnfForm != null) {
            createErrorAnnotation(
              holder,
              declaration,
              PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
              new PhpReplaceWithDnfTypeDeclarationQuickFix(declaration, dnfForm)
            );
            // One declaration-wide rewrite replaces all per-pipe fixes, so the rest of this group
            // and all remaining groups are skipped once it is reported.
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
   * Builds a "|"-joined replacement in which every branch is a single type or an intersection with
   * one group distributed over it; returns null when any branch cannot be rewritten or there are
   * no branches.
   */
  private static @Nullable String computeDnfForm(PhpTypeDeclaration declaration) {
    Collection<@NonNls String> types = new ArrayList<>();
    for (Collection<PsiElement> elements : splitByUnionType(declaration)) {
      PsiElement onlyItem = ContainerUtil.getOnlyItem(elements);
      // A branch that is only a group is left as it stands, so no rewrite is offered for the whole
      // declaration.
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

  /**
   * Distributes the prefix over a single "|" group, e.g. "A&(B|C)" becomes "(A&B)|(A&C)"; returns
   * null unless exactly one group is present and it contains no "&".
   */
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
    Collection<Collection<PsiElement>> res = new ArrayList<>();
    Collection<PsiElement> buffer = new ArrayList<>();

    // Walks direct children only: a "|" closes the current branch, "&" tokens are dropped, and
    // everything else, including a parenthesized group, stays in the branch buffer.
    for (PsiElement child = declaration.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_OR)) {
        // The buffer is copied because it is cleared and reused for the next branch.
        res.add(new ArrayList<>(buffer));
        buffer.clear();
      }
      else if (!PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_AND)) {
        buffer.add(child);
      }
    }

    // The last branch has no trailing "|", so it is added here; an empty trailing buffer is
    // skipped.
    if (!buffer.isEmpty()) res.add(buffer);
    return res;
  }

  private void checkFalseAndTrueInSameType(PhpTypeDeclaration typeDeclaration, Collection<? extends ClassReference> classReferences) {
    if (ContainerUtil.exists(classReferences, r -> r != null && PhpType.FALSE.equals(r.resolveLocalType().global(r.getProject()))) &&
        ContainerUtil.exists(classReferences, r -> r != null && PhpType.TRUE.equals(r.resolveLocalType().global(r.getProject())))) {
      // The fix swaps the true and false parts for bool and keeps the other parts of the type.
      PhpType newType = typeDeclaration.getGlobalType().filter(PhpType.FALSE).filter(PhpType.TRUE).add(PhpType.BOOLEAN);
      createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("type.contains.both.true.and.false.bool.should.be.used.instead"),
                            new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, newType));
    }
  }

  /**
   * self, parent and static are rejected by name before type resolution.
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

    // mixed, void and never return true here because they are already reported as standalone-only
    // types, which avoids a second error.
    if (PhpType.intersects(standaloneTypes, localType)) {
      return true;
    }

    if (ContainerUtil.exists(localType.getTypes(), typeName -> PhpType.isPrimitiveType(typeName))) {
      return false;
    }

    return true;
  }

  /**
   * Counts trailing empty "[]" pairs after the reference, e.g. "Foo[][]" gives 2; a lone "[" not
   * followed by "]" stops the count.
   */
  private static int getPluralDimension(ClassReference reference) {
    int res = 0;
    PsiElement sibling = reference;
    // The assignment inside the condition advances the sibling cursor twice per iteration, so each
    // counted pair is a bracket followed directly by its closing bracket.
    while (
      PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chLBRACKET) &&
      PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chRBRACKET)
    ) {
      res++;
    }
    return res;
  }

  @NotNull
  private static TextRange getRangeUntilLastBracket(@NotNull ClassReference reference) {
    PsiElement lastBracket = reference;
    PsiElement next;
    // Extends the range over every following bracket token so the annotation covers the whole
    // "Foo[][]" text.
    while (PhpPsiUtil.isOfType(next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastBracket, true), PhpTokenTypes.tsBRACKETS)) {
      lastBracket = next;
    }
    TextRange range = TextRange.create(reference.getTextRange().getStartOffset(), lastBracket.getTextRange().getEndOffset());
    return range;
  }


  /**
   * The fixes are removing the reference or replacing it with null; none are offered for unions
   * the project cannot express or for false|void and true|void.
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

    // Removal is offered for unions, and for a lone void outside a return type.
    if (nonNullableType.size() > 1 || type.equals(PhpType.VOID) && !(typeDeclaration instanceof PhpReturnType)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, null));
    }

    // Replacing with null is skipped when the type already allows null, to avoid a duplicate null.
    if (!type.isNullable() && !type.equals(PhpType.VOID)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, PhpType.NULL.toString()));
    }

    return fixes.toArray(ModCommandAction.EMPTY_ARRAY);
  }

  private void checkDuplicateTypes(PhpTypeDeclaration typeDeclaration) {
    // References are grouped by parent so that duplicates are found inside each group and at the
    // top level separately.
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
   * Reports a group whose flattened intersection strictly contains another element's set, e.g.
   * "(A&B&C)" is more restrictive than "(A&B)" or "A", so the group adds nothing to the union.
   */
  private void checkMoreRestrictiveTypes(
    List<? extends PsiElement> groups,
    Collection<? extends PsiElement> allTypeDeclarationElements
  ) {
    for (PsiElement group : groups) {
      PhpType type = getIntersectionTypesFlatten(group);
      for (PsiElement another : allTypeDeclarationElements) {
        PhpType anotherType = getIntersectionTypesFlatten(another);

        // An empty other type is skipped, since every set contains the empty set and the group
        // would always be flagged.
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

  @NotNull
  private static PhpType getIntersectionTypesFlatten(PsiElement group) {
    final List<@NlsSafe String> types = ContainerUtil.flatten(PhpTypeDeclarationImpl.getTypeDeclarationPartType(group).getTypesIntersections());
    final PhpType type = PhpType.fromStrings(types);
    return type;
  }

  /**
   * Pairs each element with the first earlier unpaired element it duplicates; both get an
   * annotation and the earlier one leaves the set, so three equal entries give one pair plus a
   * kept third.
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

  private static boolean isDuplicatedBy(@NotNull PsiElement reference, @NotNull PsiElement possibleDuplicate) {
    PhpType referenceFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(reference);
    PhpType possibleDuplicateFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(possibleDuplicate);
    return coveredBy(reference.getProject(), referenceFQN, possibleDuplicateFQN) ||
           coveredBy(reference.getProject(), possibleDuplicateFQN, referenceFQN);
  }

  /**
   * Checks whether the first type makes the second redundant in one direction; the caller tries
   * both directions.
   */
  private static boolean coveredBy(@NotNull Project project, PhpType referenceFQN, PhpType possibleDuplicateFQN) {
    // A polymorphic class signature is compared only against object, not by equality or
    // resolution.
    if (referenceFQN.getTypes().stream().anyMatch((@NonNls var typeName) -> PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(typeName))) {
      return PhpType.OBJECT.equals(possibleDuplicateFQN);
    }

    // Equality is checked before resolving to global types to avoid resolution when the raw types
    // already match.
    if (referenceFQN.equals(possibleDuplicateFQN)) return true;

    referenceFQN = referenceFQN.global(project);
    possibleDuplicateFQN = possibleDuplicateFQN.global(project);

    if (PhpType.BOOLEAN.equals(referenceFQN) &&
        (PhpType.FALSE.equals(possibleDuplicateFQN) || PhpType.TRUE.equals(possibleDuplicateFQN))) {
      return true;
    }
    // Any non-primitive class part makes a plain object type redundant.
    if (!referenceFQN.filterOut((@NonNls var it) -> PhpType.isPrimitiveType(it)).isEmpty() && PhpType.OBJECT.equals(possibleDuplicateFQN)) {
      return true;
    }

    if (PhpType.ITERABLE.equals(referenceFQN) && (PhpType.TRAVERSABLE.equals(possibleDuplicateFQN) ||
                                                  PhpType.ARRAY.equals(possibleDuplicateFQN))) {
      return true;
    }

    return false;
  }

  private void registerDuplicatedReference(PsiElement reference, PsiElement duplicatedReference) {
    createErrorAnnotation(holder, reference, PhpBundle.message("is.duplicated.by.0", duplicatedReference.getText()),
                          new PhpRemoveUnionTypeReference(reference, duplicatedReference));
  }

  private void registerInvalidNullabilityNotationError(final PsiElement quest,
                                                       final boolean nullReferenceExists,
                                                       boolean isIntersectionType) {
    CommonIntentionAction[] fixes = isIntersectionType ? CommonIntentionAction.EMPTY_ARRAY : getUnionTypeFixes(quest, nullReferenceExists);
    String message = isIntersectionType
                     ? PhpBundle.message("intersection.types.and.the.nullable.type.notation.cannot.be.mixed")
                     : PhpBundle.message("union.types.and.the.nullable.type.notation.cannot.be.mixed");

    createErrorAnnotation(holder, quest, message, fixes);
  }
}
