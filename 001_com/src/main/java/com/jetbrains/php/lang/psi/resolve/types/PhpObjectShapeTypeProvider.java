/*
 * Supplies PHP types for object shapes under the key 'l'. For a field or function, getType
 * serializes each object shape found for that element into a signed signature. For a field
 * reference, it finds the enclosing shape owner and the chain of accesses leading to it. It then
 * takes the types of the shape entries whose key matches the referenced name, or falls back to an
 * encoded signature. complete and objectShapesFromTypes decode those signatures through
 * PhpArrayShapeIndexTP using the same KEY.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider;
import com.jetbrains.php.completion.PhpObjectShapeCompletionProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpObjectShapeTypeProvider implements PhpTypeProvider4 {
  /**
   * The same KEY signs payloads in getType and is passed to every PhpArrayShapeIndexTP and
   * PhpArrayShapeTP helper, so encoding and decoding agree on it.
   */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('l');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Fields and functions own shapes, and field references read from them; any other element gets
    // null.
    if (element instanceof Field || element instanceof Function) {
      return getTypeForObjectShapeOwner((PhpNamedElement)element);
    }
    else if (element instanceof FieldReference fieldReference) {
      return getTypeInsideObjectShape(fieldReference);
    }
    return null;
  }

  private static @Nullable PhpType getTypeForObjectShapeOwner(@NotNull PhpNamedElement element) {
    PhpType type = new PhpType();
    for (PhpShapeEntriesIndex.PhpShapeEntry shape : PhpObjectShapeCompletionProvider.getObjectShapes(element)) {
      String payload = PhpArrayShapeIndexTP.serializeShape(shape);
      // A shape that serializeShape cannot turn into a payload is skipped instead of aborting the
      // whole type.
      if (payload != null) {
        type.add(KEY.sign(payload));
      }
    }
    // Returns null instead of an empty type when no shape was serialized.
    return type.isEmpty() ? null : type;
  }

  private static @Nullable PhpType getTypeInsideObjectShape(@NotNull FieldReference fieldReference) {
    ArrayDeque<PhpExpectedFunctionArgument> parentAccesses = new ArrayDeque<>();
    // findParent fills parentAccesses with the accesses between the reference and the shape owner
    // it returns.
    PsiElement parent = PhpObjectShapeCompletionProvider.findParent(fieldReference, parentAccesses);
    // A null parent or the reference itself means there is no outer shape to read the field from.
    if (parent == null || parent == fieldReference) return null;
    PhpType type = new PhpType();
    // A copy is passed because tryGetObjectShapesInner may poll it, while the untouched chain is
    // still needed for the fallback below.
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes = tryGetObjectShapesInner(parent, new ArrayDeque<>(parentAccesses));
    for (PhpShapeEntriesIndex.PhpShapeEntry shape : objectShapes) {
      // Shape keys are stored quoted, so a key 'id' is unquoted to id before comparing it with the
      // name of ->id.
      String key = StringUtil.unquoteString(shape.getKey().getValue());
      if (key.equals(fieldReference.getName())) {
        // Every entry with a matching key contributes its type, so duplicate keys are merged into
        // one union.
        type.add(shape.getType());
      }
    }
    if (!type.isEmpty()) {
      return type;
    }
    // When no indexed entry matches, an encoded signature is built from the parent, field name and
    // access chain and signed with this KEY.
    return PhpArrayShapeTP.getPossibleEncodedShape(parent, fieldReference.getName(), parentAccesses, KEY);
  }

  private static Collection<PhpShapeEntriesIndex.PhpShapeEntry> tryGetObjectShapesInner(@NotNull PsiElement parent,
                                                                                        ArrayDeque<PhpExpectedFunctionArgument> parentAccesses) {
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes =
      PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(parentAccesses, PhpObjectShapeCompletionProvider.getObjectShapesInner(parent));

    // The first attempt reads shapes of the parent itself, narrowed by the access chain.
    if (!objectShapes.isEmpty()) return objectShapes;
    FieldReference firstFieldReference =
      (FieldReference)PhpPsiUtil.getParentByCondition(parent, FieldReference.INSTANCEOF, Statement.INSTANCEOF);
    if (firstFieldReference == null) return Collections.emptyList();
    // The head access is dropped before applying the rest of the chain to the enclosing
    // reference's shapes.
    parentAccesses.poll();
    return PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(parentAccesses,
                                                                              PhpObjectShapeCompletionProvider
                                                                                .getObjectShapesInner(firstFieldReference));
  }

  /**
   * @param value resolve target
   * @return object shapes from {@link PhpReference#getSignatureParts()} in {@code value}
   */
  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapesFromTypes(PsiElement value) {
    PhpReference ref = ObjectUtils.tryCast(value, PhpReference.class);
    // Elements that are not references have no signature parts, so they yield an empty list.
    if (ref == null) return Collections.emptyList();
    // Each signature part is decoded separately and all resulting entries are flattened into one
    // list.
    return ContainerUtil.flatMap(ref.getSignatureParts(), signature -> fetchObjectShapeEntries(value.getProject(), signature));
  }

  private static List<PhpShapeEntriesIndex.PhpShapeEntry> fetchObjectShapeEntries(Project project, String signature) {
    return
      PhpArrayShapeIndexTP.fetchShapeEntries(project, signature, KEY).collect(Collectors.toList());
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return PhpArrayShapeIndexTP.complete(expression, project, KEY);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Returns null rather than an empty collection; this provider resolves no elements by
    // signature.
    return null;
  }
}
