/*
 * Implements a PHP type declaration such as `?Foo`, `A|B`, `A&B` or `(A&B)|C` as a PSI element,
 * reading its PhpType from the class references and parenthesised groups among its children. It
 * can also rewrite itself, and the matching PHPDoc tag, to match a new type. Both paths go through
 * updateElementsFromNewType, which compares the new global type with the old one. It inserts the
 * missing parts after the last existing one with a separator, then removes the parts the new type
 * no longer covers. After the code declaration changes, the doc tag gets the same treatment and
 * its types are sorted by code style; subclasses supply the doc tag and text-based creation.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.google.common.collect.Iterables;
import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_AMPERSAND;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_PIPE;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_TAG_NAME;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opBIT_AND;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opBIT_OR;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opQUEST;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLASS_REFERENCES_GROUP;

public abstract class PhpTypeDeclarationImpl extends PhpASTElementImpl implements PhpTypeDeclaration {
  /**
   * Holds the code and PHPDoc separator tokens together, so one routine can find and remove
   * separators in either kind of element.
   */
  private static final TokenSet ALL_POSSIBLE_SEPARATORS = TokenSet.create(opBIT_AND, opBIT_OR, DOC_PIPE, DOC_AMPERSAND);

  public PhpTypeDeclarationImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Collection<ClassReference> getClassReferences() {
    // Searches all descendants, so references inside parenthesised groups are included, unlike
    // getDirectClassReferences.
    return PsiTreeUtil.findChildrenOfType(this, ClassReference.class);
  }

  @Override
  public boolean isNullable() {
    // Only the short `?` prefix counts; a declaration written `Foo|null` returns false here.
    return PhpPsiUtil.isOfType(getFirstChild(), opQUEST);
  }

  @Override
  public boolean isIntersection() {
    // Only an `&` that is a direct child counts, so the `&` inside a `(A&B)|C` group does not make
    // the whole declaration an intersection.
    return PhpPsiUtil.getChildOfType(this, opBIT_AND) != null;
  }

  @Override
  public @NotNull PhpType getType() {
    // Groups are skipped here and handled below, so `(A&B)|C` yields C from this list and A&B from
    // its group.
    Collection<ClassReference> types = getDirectClassReferences(this);
    PhpType result = new PhpType();
    if (!types.isEmpty()) {
      for (ClassReference child : types) {
        result.add(child.resolveLocalType());
      }

      // For `A&B` this folds the two collected types into one "A&B" entry before any null is
      // added.
      result = updateTypeWithIntersection(result);

      // Example: `?Foo` gives Foo, then Foo|null.
      if (isNullable()) {
        result.add(PhpType.NULL);
      }
    }

    for (PsiElement group : getClassReferenceGroups(this)) {
      result.add(getTypeDeclarationPartType(group));
    }

    // Returns the shared EMPTY constant when no part produced a type; otherwise it returns an
    // immutable copy.
    return result.isEmpty() ? PhpType.EMPTY : result.createImmutableType();
  }

  public abstract PhpTypeDeclaration createWithText(String s);

  /**
   * Converts one part of a declaration to a type; a group's members are always joined with `&`
   * whatever the declaration's own form, and any other element falls back to PhpType.from.
   */
  public static @NotNull PhpType getTypeDeclarationPartType(PsiElement typeDeclarationPart) {
    if (typeDeclarationPart instanceof ClassReference) {
      return ((ClassReference)typeDeclarationPart).resolveLocalType();
    }
    else if (PhpPsiUtil.isOfType(typeDeclarationPart, CLASS_REFERENCES_GROUP)) {
      PhpType res = new PhpType();
      for (ClassReference reference : getDirectClassReferences(typeDeclarationPart)) {
        res.add(reference.resolveLocalType());
      }
      return updateTypeWithIntersection(res, true);
    }
    else {
      return PhpType.from(typeDeclarationPart);
    }
  }

  public static @Nullable PhpTypeDeclarationOwner<?> getTagOwner(@NotNull PhpDocTag tag) {
    PhpDocComment docComment = PhpPsiUtil.getParentOfClass(tag, PhpDocComment.class);

    if (docComment == null) {
      return null;
    }

    PsiElement commentOwner = docComment.getOwner();
    PhpDocParamTag paramTag = ObjectUtils.tryCast(tag, PhpDocParamTag.class);

    if (paramTag != null) {
      Function function = ObjectUtils.tryCast(commentOwner, Function.class);

      if (function != null) {
        return ContainerUtil.find(function.getParameters(), parameter -> parameter.getDocTag() == paramTag);
      }
    }

    return ObjectUtils.tryCast(commentOwner, PhpTypeDeclarationOwner.class);
  }

  /**
   * Only direct children of the declaration are returned, not nested elements.
   */
  public static @NotNull List<PsiElement> getClassReferenceGroups(PhpTypeDeclaration declaration) {
    return PhpPsiUtil.getChildren(declaration, e -> PhpPsiUtil.isOfType(e, CLASS_REFERENCES_GROUP));
  }

  public static @NotNull Collection<ClassReference> getDirectClassReferences(@Nullable PsiElement element) {
    return PhpPsiUtil.getChildren(element, e -> e instanceof ClassReference);
  }

  /**
   * Uses this declaration's own `&` check to decide whether to join.
   */
  public PhpType updateTypeWithIntersection(PhpType result) {
    return updateTypeWithIntersection(result, isIntersection());
  }

  /**
   * Example: {\A, \B} with intersection true becomes the single type "\A&\B", joined in getTypes()
   * order; with false the input object is returned unchanged.
   */
  public static @NotNull PhpType updateTypeWithIntersection(@NotNull PhpType result, boolean intersection) {
    if (intersection) {
      return new PhpType().add(StringUtil.join(result.getTypes(), "&"));
    }
    return result;
  }

  protected void accept(final @NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpTypeDeclaration(this);
  }

  /**
   * Matches the exact text `null` and returns the first such reference, or null.
   */
  public ClassReference findNullReference() {
    return ContainerUtil.find(getClassReferences(), c -> c.textMatches("null"));
  }

  /**
   * If the declaration ends with a bare `?` or `|`, the reference goes straight after it.
   * Otherwise a `|` token, taken from a parsed dummy function, is inserted first. Example: `int`
   * plus "Foo" becomes `int|Foo`, with the name qualified by createTextToAdd.
   */
  public void addTypeReference(@NotNull String typeReferenceText) {
    PsiElement child = getLastChild();
    String textToAdd = createTextToAdd(this, typeReferenceText);

    if (PhpPsiUtil.isOfType(child, opQUEST) || PhpPsiUtil.isOfType(child, opBIT_OR)) {
      addAfter(PhpPsiElementFactory.createClassReference(getProject(), textToAdd), child);
    }
    else {
      PsiElement pipe = addAfter(PhpPsiElementFactory.createFromText(getProject(), opBIT_OR, "function f():string|int {}"), child);
      addAfter(PhpPsiElementFactory.createClassReference(getProject(), textToAdd), pipe);
    }
  }

  public abstract @Nullable PhpDocTag getDocTag();

  @NotNull
  private static String createTextToAdd(PsiElement point, @NotNull String typeReferenceText) {
    // Prefers the enclosing function as anchor so the name is shortened against the scope in
    // effect there; with no scope holder the text is used unchanged.
    PsiElement anchor = ObjectUtils.notNull(PhpPsiUtil.getParentOfClass(point, Function.class), point);
    PhpScopeHolder scope = PhpPsiUtil.getScopeHolder(anchor);

    if (scope == null) {
      return typeReferenceText;
    }

    return PhpCodeInsightUtil.createQualifiedName(scope, PhpLangUtil.toFQN(typeReferenceText));
  }

  private static void updateElementsFromNewType(Project project,
                                                PhpType newType,
                                                PhpType oldType,
                                                List<? extends PsiElement> elementsToUpdate,
                                                BiFunction<PhpType, Boolean, PsiElement> elementCreator,
                                                boolean phpDoc) {
    // Replaces every part when, in PHPDoc, the new type contains an intersection and has more than
    // one member. It also does so when intersection-ness changed and the new type is an
    // intersection or a multi-member union. Example: old `A|B`, new `A&B` differ in
    // intersection-ness, so all parts are rebuilt.
    boolean shouldReplaceTypeCompletely = phpDoc && newType.hasIntersectionType() && newType.size() > 1 ||
                                          newType.hasIntersectionType() != oldType.hasIntersectionType() &&
                                          (newType.hasIntersectionType() || newType.size() > 1);

    boolean onlyIntersection = newType.size() == 1 && newType.hasIntersectionType();
    // Code keeps a mixed union of intersections only when the language feature allows it; a lone
    // intersection is always split into members. Those members are then joined with `&` because
    // getNewSeparatorType sees a single intersection.
    PhpType unwrappedNewType = phpDoc || PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(project) && !onlyIntersection
                               ? newType
                               : unwrapIntersectionTypes(newType);

    // Unless everything is replaced, a part is removed only when its global type shares nothing
    // with the new type.
    List<? extends PsiElement> elementsToRemove = shouldReplaceTypeCompletely
                                                  ? elementsToUpdate
                                                  : ContainerUtil.filter(elementsToUpdate, e -> {
                                                    PhpType type = getTypeDeclarationPartType(e);
                                                    return !intersects(type.global(e.getProject()), unwrappedNewType, phpDoc);
                                                  });
    // Adds the new members missing from the old type, and also \bool whenever an existing part is
    // `true` or `false`.
    List<PhpType> typesToAdd = ContainerUtil.map(unwrappedNewType.getTypes()
                                                   .stream()
                                                   .filter(t -> shouldReplaceTypeCompletely ||
                                                                typeIntersects(oldType, t, phpDoc) ||
                                                                shouldAddBooleanTypeInsteadOfTrueFalse(t, elementsToUpdate))
                                                   .collect(Collectors.toList()),
                                                 PhpType::from);

    // Counts added parts plus kept parts; more than one means a union, which controls how false
    // and intersections are rendered.
    boolean isUnionType = typesToAdd.size() + (elementsToUpdate.size() - elementsToRemove.size()) > 1;
    PsiElement lastItem = ContainerUtil.getLastItem(elementsToUpdate);
    // With no existing parts there is nothing to insert after, so nothing is added or removed.
    if (lastItem == null) return;
    // Skips created elements whose text repeats, for example when two types both render as `bool`.
    Collection<String> addedElementTexts = new HashSet<>();

    for (PhpType typeToAdd : typesToAdd) {
      PsiElement createdElement = elementCreator.apply(typeToAdd, isUnionType);

      if (!addedElementTexts.add(createdElement.getText())) {
        continue;
      }

      // Reuses a separator that already follows the anchor, else creates one. Each new element
      // becomes the next anchor, so additions keep their order.
      PsiElement docPipe = PhpPsiUtil.isOfType(lastItem.getNextSibling(), ALL_POSSIBLE_SEPARATORS)
                           ? lastItem.getNextSibling()
                           : lastItem.getParent().addAfter(
                             createTypeSeparator(lastItem.getProject(), getNewSeparatorType(newType, phpDoc), getNewSeparatorText(newType)),
                             lastItem);

      lastItem = docPipe.getParent().addAfter(createdElement, docPipe);
    }

    // Removal runs after insertion, so the anchor, which may itself be stale, still exists while
    // new parts are attached to it.
    for (PsiElement elementToRemove : elementsToRemove) {
      PhpCodeEditUtil.removeStatementWithDelivery(elementToRemove, ALL_POSSIBLE_SEPARATORS);
    }
  }

  /**
   * Returns true when t is absent from the old type. An intersection string is compared whole;
   * otherwise the old intersections are flattened, so `A` counts as present when the old type was
   * `A&B`.
   */
  private static boolean typeIntersects(PhpType oldType, String t, boolean phpDoc) {
    return PhpType.isIntersectionType(t) ? !intersects(oldType, PhpType.from(t), phpDoc)
                                         : !intersects(unwrapIntersectionTypes(oldType), PhpType.from(t), phpDoc);
  }

  /**
   * Returns true only for "\bool" while some existing part resolves to exactly true or false.
   */
  private static boolean shouldAddBooleanTypeInsteadOfTrueFalse(String newType, List<? extends PsiElement> elementsToUpdate) {
    return newType.equals("\\bool") && ContainerUtil.exists(elementsToUpdate, e -> {
      return getTypeDeclarationPartType(e).equals(PhpType.TRUE) || getTypeDeclarationPartType(e).equals(PhpType.FALSE);
    });
  }

  /**
   * `&` is used only when the whole new type is one intersection; every other case gets `|`, as a
   * PHPDoc or code token.
   */
  private static IElementType getNewSeparatorType(PhpType type, boolean phpDoc) {
    if (type.size() == 1 && type.hasIntersectionType()) {
      return phpDoc ? DOC_AMPERSAND : opBIT_AND;
    }
    else {
      return phpDoc ? DOC_PIPE : opBIT_OR;
    }
  }

  /**
   * Each intersection's members are added as separate members, so the result holds no intersection
   * entries.
   */
  private static PhpType unwrapIntersectionTypes(PhpType type) {
    if (!type.hasIntersectionType()) {
      return type;
    }

    PhpType res = new PhpType();
    for (Collection<String> intersection : type.getTypesIntersections()) {
      for (String s : intersection) {
        res.add(s);
      }
    }

    return res;
  }

  /**
   * Below PHP 8.2, `true` always becomes bool, and so does `false` when it stands alone. Example:
   * `false` alone gives bool, but in a union it stays false; null is always written literally.
   */
  public static String createTypeToAdd(PsiElement point, boolean isUnionType, PhpType typeToAdd) {
    if (!PhpLanguageLevel.current(point.getProject()).isAtLeast(PhpLanguageLevel.PHP820) &&
        (typeToAdd.equals(PhpType.TRUE) || (!isUnionType && typeToAdd.equals(PhpType.FALSE)))) {
      return getTypePresentation(point, PhpType.BOOLEAN);
    }

    if (typeToAdd.equals(PhpType.NULL)) {
      return "null";
    }

    return getTypePresentation(point, typeToAdd);
  }

  /**
   * Gives an empty string when no declared form can be produced.
   */
  private static @NotNull String getTypePresentation(PsiElement point, PhpType typeToAdd) {
    return StringUtil.notNullize(PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(point.getProject(), typeToAdd, point));
  }

  /**
   * Only the doc tag is rewritten here, from the current declared type.
   */
  public void update() {
    update(getDocTag(), getType().global(getProject()));
  }

  @Override
  public void update(@NotNull PhpType type) {
    type = type.global(getProject());
    PhpDocTag docTag = getDocTag();
    PhpType oldType = getType().global(getProject());
    // Recorded before any edits: exactly two references, one of them `null` (e.g. `Foo|null`), so
    // a long nullable form the code already had is not shortened to `?`.
    boolean oldDeclarationUsesFullNullabilityForm = getClassReferences().size() == 2 && findNullReference() != null;

    // The doc tag was fetched before the code parts change, then receives the same new type.
    updateElementsFromNewType(getProject(), type, oldType, Arrays.asList(getChildren()), this::createTypeToAdd, false);
    update(docTag, type);

    // Nullability was removed but a leading `?` survived the diff, so it is dropped.
    if (oldType.isNullable() && !type.isNullable() && isNullable()) {
      getFirstChild().delete();
    }
    else if (!oldDeclarationUsesFullNullabilityForm && type.isNullable() && !isNullable() && findNullReference() != null) {
      Collection<ClassReference> references = getClassReferences();

      if (references.size() == 2) {
        ClassReference item = ContainerUtil.getFirstItem(references);
        assert item != null;
        item.getParent().addBefore(PhpPsiElementFactory.createQuest(getProject()), item);
        PhpCodeEditUtil.removeStatementWithDelivery(findNullReference(), opBIT_OR);
      }
    }

    // `?` cannot carry more than one non-null type. Example: `?Foo` updated to Foo|Bar|null
    // becomes `?Foo|Bar` after the diff, then `Foo|Bar|null`.
    if (isNullable() && type.size() > 2) {
      getFirstChild().delete();
      PsiElement lastChild = getLastChild();
      PsiElement pipe = lastChild.getParent().addAfter(createTypeSeparator(getProject(), opBIT_OR, "|"), lastChild);
      lastChild.getParent().addAfter(PhpPsiElementFactory.createClassReference(getProject(), PhpType.NULL.toString()), pipe);
    }
  }

  /**
   * Element factory for the diff: in a union an intersection becomes a group element, and
   * everything else becomes a plain class reference.
   */
  private @NotNull PsiElement createTypeToAdd(PhpType t, boolean isUnionType) {
    String type = createTypeToAdd(this, isUnionType, t);
    if (isUnionType && PhpType.isIntersectionType(type)) {
      Project project = getProject();
      return PhpPsiElementFactory.createClassReferenceGroup(type, project);
    }
    else {
      return PhpPsiElementFactory.createClassReference(getProject(), type);
    }
  }

  /**
   * Text counterpart of getNewSeparatorType, so the token type and its text agree.
   */
  private static @NotNull String getNewSeparatorText(@NotNull PhpType type) {
    return type.size() == 1 && type.hasIntersectionType() ? "&" : "|";
  }

  public static void update(@Nullable PhpDocTag docTag, @NotNull PhpType newType) {
    if (docTag == null) {
      return;
    }

    List<PhpDocType> docTypes = PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class);
    PhpType resolvedNewType = newType.global(docTag.getProject());

    if (docTypes.isEmpty()) {
      if (resolvedNewType.isEmpty()) return;
      createNewDocType(docTag, resolvedNewType);
    }
    else {
      PhpType docType = docTag.getType().global(docTag.getProject());
      boolean isVariadic = docTag instanceof PhpDocParamTag && ((PhpDocParamTag)docTag).isVariadic();

      updateElementsFromNewType(docTag.getProject(),
                                resolvedNewType,
                                isVariadic ? docType.unpluralize(): docType,
                                docTypes,
                                (t, isUnionType) -> createDocType(docTag, t, isUnionType), true);
    }

    reorderDocType(docTag);
  }

  /**
   * Does nothing when the tag has no name token or no doc types could be created. The inserted
   * range starts at the sibling before the first created type, so whatever precedes it in the
   * parsed fragment is inserted too.
   */
  private static void createNewDocType(@NotNull PhpDocTag docTag, PhpType resolvedNewType) {
    PsiElement docTagName = PhpPsiUtil.getChildOfType(docTag, DOC_TAG_NAME);
    if (docTagName == null) return;

    Collection<PhpDocType> newDocTypes = createDocTypes(docTag, resolvedNewType);
    PhpDocType first = Iterables.getFirst(newDocTypes, null);
    if (first == null) return;
    docTag.addRangeAfter(first.getPrevSibling(), Iterables.getLast(newDocTypes), docTagName);
  }

  /**
   * Example: in a union, A&B is written `(A&B)`; alone it stays `A&B`.
   */
  private static @NotNull PhpDocType createDocType(PsiElement point, PhpType t, boolean isUnionType) {
    String presentation = PhpDocUtil.getTypePresentation(point.getProject(), t, PhpPsiUtil.getScopeHolder(point));
    return PhpPsiElementFactory.createPhpDocType(point.getProject(),
                                                 isUnionType && PhpType.isIntersectionType(presentation) ? "(" + presentation + ")" : presentation);
  }

  private static @NotNull Collection<PhpDocType> createDocTypes(PsiElement point, PhpType t) {
    return PhpPsiElementFactory.createPhpDocTypes(point.getProject(), PhpDocUtil.getTypePresentation(point.getProject(), t,
                                                                                                     PhpPsiUtil.getScopeHolder(point)));
  }

  // takes the separator token out of a dummy class declaration
  public static PsiElement createTypeSeparator(Project project, IElementType separator, String separatorText) {
    // `%1$s` repeats the first argument, so the separator appears in both the doc comment and the
    // field type, giving both a PHPDoc and a code token to extract.
    return PhpPsiElementFactory.createFromText(project, separator,
                                               String.format("class a {/** @var int%sfloat */ private int%1$sfloat $a; }", separatorText));
  }

  /**
   * Typed arrays overlap only if their element types share a member, so int[] and string[] differ.
   * Otherwise any two array types overlap, as do shared members, and in PHPDoc a new string
   * overlaps an old class-string.
   */
  private static boolean intersects(PhpType oldType, PhpType newType, boolean phpDoc) {
    if (PhpType.hasTypedArray(oldType) && PhpType.hasTypedArray(newType)) {
      return ContainerUtil.intersects(oldType.unpluralize().getTypes(), newType.unpluralize().getTypes());
    }
    return PhpType.hasArray(oldType) && PhpType.hasArray(newType)
           || ContainerUtil.intersects(oldType.getTypes(), newType.getTypes())
           || phpDoc && PhpType.intersects(newType, PhpType.STRING) && PhpType.intersects(oldType, PhpType.CLASS_STRING);
  }

  /**
   * Each doc type is compared by its first global type string, ordered by the owner's declaration
   * and code style settings.
   */
  private static Comparator<PhpDocType> phpDocTypeComparator(@Nullable PhpTypeDeclaration sortBy, @Nullable PhpCodeStyleSettings codeStyleSettings) {
    Comparator<String> docTypesComparator = PhpDocUtil.docTypesComparator(sortBy, codeStyleSettings);

    return (o1, o2) -> docTypesComparator.compare(extractSingleType(o1), extractSingleType(o2));
  }

  private static @NotNull String extractSingleType(@NotNull PhpDocType type) {
    // Requires at least one global type; an empty one makes next() throw.
    return type.getGlobalType().getTypes().iterator().next();
  }

  private static void reorderDocType(PhpDocTag docTag) {
    PhpTypeDeclaration ownerTypeDeclaration = Optional.ofNullable(getTagOwner(docTag)).map(o -> o.getTypeDeclaration()).orElse(null);
    PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(docTag.getContainingFile(), PhpCodeStyleSettings.class);
    Comparator<PhpDocType> comparator = phpDocTypeComparator(ownerTypeDeclaration, settings);
    // Sorting reads from the copy because each replace below swaps a node in the real tag.
    List<PhpDocType> updatedDocTypes = PsiTreeUtil.getChildrenOfTypeAsList(docTag.copy(), PhpDocType.class); // copy, since the original types are replaced in place

    List<PhpDocType> newOrder = ContainerUtil.sorted(updatedDocTypes, comparator);
    // Position i in the live tag is replaced by the i-th sorted type. The live list is fetched
    // again for every entry because each replace changes the children.
    EntryStream.of(newOrder)
      .mapToKey((newIndex, type) -> PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class).get(newIndex))
      .forKeyValue((oldType, newType) -> oldType.replace(newType));
  }
}
