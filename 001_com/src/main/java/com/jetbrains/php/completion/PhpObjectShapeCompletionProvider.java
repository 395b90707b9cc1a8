/*
 * Offers field names after "->" from object shapes declared for the expression on the left.
 * findParent unwinds the field reference at the caret into a root element and a deque of the keys
 * accessed below it. Shapes are gathered from the root's resolved declarations, from its types
 * and, for array access roots, from array shape entries, and are then narrowed by the deque. If
 * the root yields nothing, one retry is made a level further out.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpObjectShapeTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completions for object shapes from PHPDoc
 * expression like {@code ((object{x: int}&stdClass){'y' : string}&object{c: int})->KEY_HERE}
 * shows _approximate_ completions on 'c' and 'x' and 'y' fields
 *
 * Does not show anything if expression is not a non-static field reference
 */
public class PhpObjectShapeCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    FieldReference fieldReference = PhpPsiUtil.getParentOfClass(parameters.getPosition(), true, FieldReference.class);
    if (fieldReference == null || fieldReference.isStatic()) return;
    result.addAllElements(ContainerUtil.map(getObjectShapes(fieldReference), shape -> createLookupElement(shape, fieldReference.getProject())));
  }

  /**
   * Walks from the qualifier through any chain of field references down to the root, adding each
   * traversed key at the front of parentAccesses so the keys end up ordered root-first. For
   * $a->b->c->X the deque becomes [b, c] and $a is returned; for (new Foo())->X the class
   * reference Foo is returned. Returns null when there is no qualifier.
   */
  @Nullable
  public static PhpPsiElement findParent(@NotNull FieldReference fieldReference, ArrayDeque<PhpExpectedFunctionArgument> parentAccesses) {
    PhpPsiElement value = fieldReference.getClassReference();
    if (value == null) {
      return null;
    }
    while (value instanceof FieldReference reference) {
      fieldReference = reference;
      parentAccesses.addFirst(PhpShapeEntriesIndex.createKeyForObjectShape(fieldReference));
      value = fieldReference.getClassReference();
    }
    if (value instanceof ParenthesizedExpression) {
      value = ((ParenthesizedExpression)value).extract();
    }
    // With $this as the root, the reference made directly on $this becomes the root and its key
    // leaves the deque. So $this->b->X returns $this->b with an empty deque, while $this->X
    // returns the starting reference, which the caller treats as no result.
    if (PhpLangUtil.isThisReference(value)) {
      parentAccesses.poll();
      return fieldReference;
    }
    return value instanceof NewExpression newExpression ? newExpression.getClassReference() : value;
  }

  @NotNull
  private static PhpLookupElement createLookupElement(@NotNull PhpShapeEntriesIndex.PhpShapeEntry objectShape, @NotNull Project project) {
    // A quoted key such as 'y' is offered as y.
    String key = StringUtil.unquoteString(objectShape.getKey().getValue());
    PhpType type = objectShape.getType();
    return PhpLookupElement.createKeywordLookupElement(key, PhpFieldIndex.KEY, PhpIcons.FIELD, type, project, PhpReferenceInsertHandler.getInstance());
  }

  /**
   * Anything that is not a PhpReference resolves to nothing. A reference standing for a
   * constructor call is mapped to its classes' own constructors, so their doc tags are read
   * instead of the class's.
   */
  private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull PsiElement element) {
    PhpReference reference = ObjectUtils.tryCast(element, PhpReference.class);
    if (reference == null) return Collections.emptyList();
    if (!ClassReferenceImpl.shouldResolveToConstructor(reference)) return reference.resolveLocal();
    return StreamEx.of(reference.resolveLocal())
      .select(PhpClassImpl.class)
      .flatMap(c -> PhpClassImpl.getOwnConstructors(c).getMethods().stream())
      .collect(Collectors.toList());
  }

  /**
   * Duplicates across several resolved declarations are kept.
   */
  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> getObjectShapesInner(@NotNull PsiElement element) {
    return ContainerUtil.flatMap(resolveLocal(element), e -> getObjectShapes((PhpNamedElement)e));
  }

  /**
   * Doc properties and doc variables read the shapes of their enclosing doc tag, searched no
   * further than the doc comment. Other elements read every doc tag they own and, when they are
   * attribute owners, their entries in the shape index.
   */
  public static List<PhpShapeEntriesIndex.PhpShapeEntry> getObjectShapes(@NotNull PhpNamedElement value) {
    List<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes = new ArrayList<>();
    if (value instanceof PhpDocProperty || value instanceof PhpDocVariable) {
      PhpDocTag tag = PhpPsiUtil.getParentByCondition(value, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
      objectShapes.addAll(PhpDocArrayShapeProvider.getObjectShapesFromDoc(tag));
    }
    else {
      objectShapes.addAll(ContainerUtil.flatMap(value.getDocTags(), docTag -> PhpDocArrayShapeProvider.getObjectShapesFromDoc(docTag)));
      if (value instanceof PhpAttributesOwner attributesOwner) {
        objectShapes.addAll(PhpShapeEntriesIndex.getObjectShapes(attributesOwner));
      }
    }
    return objectShapes;
  }

  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> getObjectShapes(FieldReference fieldReference) {
    ArrayDeque<PhpExpectedFunctionArgument> parentAccesses = new ArrayDeque<>();
    PsiElement parent = findParent(fieldReference, parentAccesses);
    // A missing qualifier and a bare $this->X both give no suggestions.
    if (parent == null || parent == fieldReference) return Collections.emptyList();
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes = getObjectShapes(parent, parentAccesses);
    if (!objectShapes.isEmpty()) {
      return objectShapes;
    }
    // Fallback: the nearest field reference around the root, not crossing a statement, goes to the
    // two-argument overload with the first key dropped, since resolving that reference consumes
    // the key. For $a->b->X with nothing known about $a, $a->b is resolved and the deque [b]
    // becomes empty.
    FieldReference firstFieldReference = PhpPsiUtil.getParentByCondition(parent, FieldReference.INSTANCEOF, Statement.INSTANCEOF);
    if (firstFieldReference == null) return Collections.emptyList();
    parentAccesses.poll();
    objectShapes.addAll(getObjectShapes(firstFieldReference, parentAccesses));
    return objectShapes;
  }

  /**
   * Shapes come from the element's resolved declarations, from its types and, for array access,
   * from array shapes; collectShapesByParentAccesses then applies the accessed keys to this pool.
   */
  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> getObjectShapes(@NotNull PsiElement element, ArrayDeque<PhpExpectedFunctionArgument> parentAccesses) {
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes = new ArrayList<>(getObjectShapesInner(element));
    objectShapes.addAll(PhpObjectShapeTypeProvider.objectShapesFromTypes(element));
    if (element instanceof ArrayAccessExpression) {
      objectShapes.addAll(getShapesFromArrayAccess(element));
    }
    return PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(parentAccesses, objectShapes);
  }

  /**
   * For $arr['k']->X, keeps the array shape entries of $arr whose key matches 'k' by value or by
   * equality, or that accept any expression key, and returns their children that are object
   * shapes. Any other element, or a missing index, gives an empty list.
   */
  private static Collection<PhpShapeEntriesIndex.PhpShapeEntry> getShapesFromArrayAccess(PsiElement element) {
    if (element instanceof ArrayAccessExpression arrayAccessExpression) {
      ArrayIndex index = arrayAccessExpression.getIndex();
      if (index != null) {
        PhpExpectedFunctionArgument key = PhpArrayShapeIndexCompletionProvider.getParentAccesses(index.getValue());
        return StreamEx.of(PhpArrayShapeIndexCompletionProvider.getArrayShapes(arrayAccessExpression.getValue()))
          .filter(s -> s.getKey().getValue().equals(key.getValue()) ||
                       s.getKey().equals(key) ||
                       s.getKey() instanceof PhpAnyExpressionArgument)
          .flatMap(s -> s.getChildren().stream())
          .filter(PhpShapeEntriesIndex.PhpShapeEntry::isObjectShape)
          .collect(Collectors.toList());
      }
    }
    return Collections.emptyList();
  }
}
