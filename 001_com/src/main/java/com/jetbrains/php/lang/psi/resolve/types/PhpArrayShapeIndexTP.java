/*
 * Supplies array-shape types for functions and fields from PhpArrayShapesProvider extensions and
 * resolves indexing into those shapes. getType serializes each shape entry (scalar key, value
 * types, child entries) into a signature signed with KEY. complete decodes a payload of array
 * signatures plus a trailing '.'-prefixed index, fetches the shape entries of each array, follows
 * any nested parent accesses and merges the types of matching keys. Decoded entries are cached per
 * project by signature, and extractShape rebuilds PhpShapeEntry objects from the wrapped strings
 * that serializeShape produced.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.completion.PhpAnyExpressionArgument;
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapesProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider.extractSignatures;

public final class PhpArrayShapeIndexTP implements PhpTypeProvider4 {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('a');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Providers are tried in extension order, and the first provider that yields at least one
    // serializable entry decides the whole type.
    if (element instanceof Function || element instanceof Field) {
      for (PhpArrayShapesProvider provider : PhpArrayShapesProvider.EP_NAME.getExtensionList()) {
        PhpType type = new PhpType();
        List<PhpShapeEntry> values = element instanceof Function ? provider.getValues((Function)element) : provider.getValues((Field)element);

        for (PhpShapeEntry shape : values) {
          String payload = serializeShape(shape);
          if (payload != null) {
            type.add(KEY.sign(payload));
          }
        }
        if (!type.isEmpty()) {
          return type;
        }
      }
    }
    return null;
  }

  /**
   * Only scalar keys can be serialized; any other key makes the entry return null, and getType
   * then skips that entry.
   */
  static @Nullable String serializeShape(PhpShapeEntriesIndex.PhpShapeEntry shape) {
    PhpExpectedFunctionArgument key = shape.getKey();
    if (key instanceof PhpExpectedFunctionScalarArgument) {
      // The key value comes first, followed by each value type, each wrapped separately, so
      // extractShape can read item 0 as the key and the rest as values.
      String res = StreamEx.of(key.getValue())
        .append(shape.getType().getTypes())
        .map(PhpParameterBasedTypeProvider::wrap)
        .collect(Collectors.joining());
      String childrenPayload = PhpParameterBasedTypeProvider.wrapTypes(
        ContainerUtil.map(shape.getChildren(), child -> serializeShape(child)));
      // The result is a two-item wrapped list, flat entry then children, which matches
      // signaturesData.get(0) and get(1) in extractShape.
      return PhpParameterBasedTypeProvider.wrapTypes(List.of(res, childrenPayload));
    }
    return null;
  }

  @Override
  public PhpType complete(String expression, Project project) {
    return complete(expression, project, KEY);
  }

  public static @Nullable PhpType complete(String expression, Project project, PhpCharBasedTypeKey key) {
    // Skips the two-character prefix and splits the rest; every item except the last is an array
    // signature, and the last must be the index.
    var payload = extractSignatures(expression, 2);
    String possibleIndexPayload = getLastPossibleIndex(payload);
    // Without a trailing '.'-prefixed item there is no index to look up, so resolution gives null.
    if (possibleIndexPayload == null) return null;

    // The index payload holds the requested key first and then the chain of parent keys leading
    // down to the nested shape.
    var indexWithParentAccess = extractSignatures(possibleIndexPayload, 0);
    String possibleIndex = indexWithParentAccess.get(0);
    var parentAccesses = new ArrayDeque<>(indexWithParentAccess.subList(1, indexWithParentAccess.size()));

    var shapeEntries = payload.subList(0, payload.size() - 1)
      .stream()
      .flatMap(s -> fetchShapeEntries(project, s, key))
      .collect(Collectors.toList());
    return collectShapesByParentAccesses(parentAccesses, shapeEntries)
      .stream()
      .filter(e -> possibleIndex.equals(" ") || e.getKey().getNormalizedValue().equals(possibleIndex))
      .map(PhpShapeEntry::getType)
      .reduce(PhpType::or)
      .orElse(PhpType.EMPTY);
  }


  /**
   * @return all shapes which match to the last parent access item relatively to first parent access item
   */
  public static Collection<PhpShapeEntry> collectShapesByParentAccesses(
    ArrayDeque<String> parentAccesses,
    Collection<PhpShapeEntry> arrayShapes) {

    // The access `%` matches any key at that level; any other access must equal the key value
    // exactly.
    return PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(parentAccesses, (key, access) ->
      "%".equals(access) || key.getValue().equals(access), arrayShapes);
  }

  /**
   * Returns the last item without its leading '.', or null when that item does not start with '.'.
   */
  private static @Nullable String getLastPossibleIndex(List<String> payload) {
    String possibleIndex = ContainerUtil.getLastItem(payload);
    return StringUtil.startsWithChar(possibleIndex, '.') ? possibleIndex.substring(1) : null;
  }

  public static Stream<PhpShapeEntry> fetchArrayShapeEntries(Project project, String signature) {
    return fetchShapeEntries(project, signature, KEY);
  }

  public static Stream<PhpShapeEntry> fetchShapeEntries(Project project,
                                                        String signature,
                                                        PhpCharBasedTypeKey key) {
    // The shared project cache is keyed by signature alone; putIfAbsent keeps the first stored
    // result if another caller filled the key meanwhile.
    Map<String, Collection<PhpShapeEntry>> cache = PhpCaches.getInstance(project).shapesTypeCache;
    Collection<PhpShapeEntry> entries = cache.get(signature);
    if (entries == null) {
      entries = fetchShapeEntriesInner(project, signature, key);
      cache.putIfAbsent(signature, entries);
    }
    return entries.stream();
  }

  private static @NotNull Collection<PhpShapeEntry> fetchShapeEntriesInner(Project project,
                                                                           String signature,
                                                                           PhpCharBasedTypeKey key) {
    Collection<PhpShapeEntry> res = new HashSet<>();
    ((PhpIndexImpl)PhpIndex.getInstance(project)).completeType(project, new PhpType().add(signature), new HashSet<>(), resolvedSignature -> {
      if (key.signed(resolvedSignature)) {
        List<String> signaturesData = extractSignatures(resolvedSignature, 2);
        ContainerUtil.addIfNotNull(res, extractShape(signaturesData, key == PhpObjectShapeTypeProvider.KEY));
      }
      return null;
    });
    return res;
  }

  private static @Nullable PhpShapeEntry extractShape(List<String> signaturesData, boolean isObjectShape) {
    // The first wrapped item holds the key followed by value types; a second item, when present,
    // holds the serialized children.
    List<String> signatures = extractSignatures(signaturesData.get(0), 0);
    List<PhpShapeEntry> children = signaturesData.size() > 1 ?
                                   ContainerUtil.mapNotNull(extractSignatures(signaturesData.get(1), 0),
                                                            childSignature -> extractShape(extractSignatures(childSignature, 0),
                                                                                           signatures.size() > 1 &&
                                                                                           signatures.get(1).equals("\\object"))) :
                                   Collections.emptyList();
    String key = ContainerUtil.getFirstItem(signatures);
    // Entries are dropped when the key is missing or unresolved, or when the last item is a
    // '.'-prefixed index, which marks an unresolved access rather than a shape.
    if (key != null && !PhpType.isUnresolved(key) && getLastPossibleIndex(signatures) == null) {
      PhpType value = new PhpType();
      signatures.subList(1, signatures.size()).forEach(value::add);
      PhpExpectedFunctionArgument argument =
        key.equals("%") ? PhpAnyExpressionArgument.INSTANCE : new PhpExpectedFunctionScalarArgument(key, 0, 0, null, false, "", false);
      return new PhpShapeEntry(argument, value, children, isObjectShape);
    }
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              Set<String> visited,
                                                              int recursionLevel,
                                                              Project project) {
    return null;
  }
}
