/*
 * Completes PHP array-shape keys, both inside an index expression such as $a[<caret>] and inside
 * an array literal. Both entry points pass the array expression to getArrayShapes. It walks
 * outward from there, recording each enclosing index or literal key in a deque with the outermost
 * first, until it reaches the root value. Shapes for that root come from the registered providers,
 * from usage, from array creation and from type signatures, and are then narrowed level by level
 * through the recorded accesses. The keys of the remaining entries go to
 * PhpCompletionContributor.addExpectedValues.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.attributes.PhpArrayKeyDoesNotMatchArrayShapeInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayHashElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpArrayShapeIndexTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocTagAliasTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapeBasedOnUsageProvider;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapeOfArrayCreationProvider;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapesProvider;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex.PhpShapeEntry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayShapeIndexCompletionProvider extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull final CompletionParameters parameters,
                                @NotNull final ProcessingContext context,
                                @NotNull final CompletionResultSet result) {
    // The strict lookup skips the caret element itself and takes the nearest enclosing array
    // access.
    final ArrayAccessExpression arrayAccess = PhpPsiUtil.getParentOfClass(parameters.getPosition(), true, ArrayAccessExpression.class);
    if (arrayAccess == null) {
      return;
    }

    final ArrayIndex index = arrayAccess.getIndex();
    // With no index part there is nothing to complete into.
    if (index == null) {
      return;
    }

    // The index's current expression is passed as the element being completed; the indexed array
    // is where shapes are looked up.
    final PhpPsiElement parent = index.getValue();
    final PhpPsiElement value = arrayAccess.getValue();
    addValues(result, parent, value);
  }

  /**
   * Completes keys while typing inside an array literal, with the literal itself as the value
   * whose shape is sought.
   */
  public static class PhpArrayShapeInLiteralCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final ArrayCreationExpression arrayCreationLiteral = PhpPsiUtil
        .getParentOfClass(parameters.getPosition(), true, ArrayCreationExpression.class);
      if (arrayCreationLiteral == null) {
        return;
      }

      // Picks the literal child holding the caret, using its key for a key => value pair and
      // otherwise its first PSI child. If the caret is in no child, parent is null and addValues
      // still runs.
      final PhpPsiElement parent = ArrayCreationExpressionImpl.children(arrayCreationLiteral).stream()
        .filter(child -> PsiTreeUtil.isAncestor(child, parameters.getPosition(), false))
        .map(element -> element instanceof ArrayHashElement ? ((ArrayHashElement)element).getKey() : element.getFirstPsiChild())
        .filter(e -> e != null)
        .findFirst()
        .orElse(null);

      // findTargetValue climbs from this literal through enclosing keyed literals, so in ['a' =>
      // [<caret>]] the offered keys are those of the shape under 'a'.
      addValues(result, parent, arrayCreationLiteral);
    }
  }

  private static void addValues(@NotNull final CompletionResultSet result,
                                final PhpPsiElement parent,
                                final PsiElement value) {
    if (value == null) {
      return;
    }

    // Only each entry's key is offered; duplicate keys from several shape sources are not merged
    // here.
    final StreamEx<PhpExpectedFunctionArgument> keys = StreamEx
      .of(getArrayShapes(value))
      .map(PhpShapeEntry::getKey);

    PhpCompletionContributor.addExpectedValues(result, parent, keys);
  }

  /**
   * Example: for $x['a']['b'][<caret>], value is $x['a']['b']. Unwinding prepends 'b' and then
   * 'a', giving the deque [a, b] with target $x. The shapes of $x are narrowed by 'a' and then
   * 'b', leaving the keys at the caret's level.
   */
  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> getArrayShapes(final PsiElement value) {
    ArrayDeque<PhpExpectedFunctionArgument> parentAccesses = new ArrayDeque<>();

    final PsiElement target = findTargetValue(value, parentAccesses);

    final ArrayList<PhpShapeEntry> shapes = new ArrayList<>(getArrayShapes(target, parentAccesses));
    // For a field, it also takes the children of object-shape entries whose unquoted key equals
    // the field name, keeping only the children that are not object shapes.
    if (target instanceof FieldReference fieldReference) {
      final String key = fieldReference.getName();
      shapes.addAll(
        StreamEx
          .of(PhpObjectShapeCompletionProvider.getObjectShapes(fieldReference))
          .filter(s -> StringUtil.unquoteString(s.getKey().getValue()).equals(key))
          .flatMap(s -> s.getChildren().stream())
          .filter(s -> !s.isObjectShape())
          .toList()
      );
    }

    return shapes;
  }

  private static Collection<PhpShapeEntry> getArrayShapes(final PsiElement value,
                                                          final ArrayDeque<PhpExpectedFunctionArgument> parentAccesses) {
    // Gathers shapes in order from extension providers, the usage-based provider, the
    // array-creation provider and then type signatures, each called with getValues(value, true);
    // nothing is deduplicated.
    final Collection<PhpShapeEntry> arrayShapes = StreamEx.of(PhpArrayShapesProvider.EP_NAME.getExtensionList().stream())
      .append(PhpArrayShapeBasedOnUsageProvider.INSTANCE)
      .append(PhpArrayShapeOfArrayCreationProvider.INSTANCE)
      .flatMap(r -> r.getValues(value, true).stream())
      .append(arrayShapesFromTypes(value))
      .toList();

    return collectShapesByParentAccesses(parentAccesses, arrayShapes);
  }

  /**
   * Each access in deque order keeps the entries whose key matches it, or whose key is the
   * PhpAnyExpressionArgument wildcard, and replaces them with their children. An empty deque
   * returns the input unchanged; once a level matches nothing, the result stays empty.
   */
  public static <T> Collection<PhpShapeEntry> collectShapesByParentAccesses(ArrayDeque<T> parentAccesses,
                                                                                               BiFunction<? super PhpExpectedFunctionArgument,
                                                                                                 ? super T, Boolean> accessPredicate,
                                                                                               Collection<PhpShapeEntry> arrayShapes) {
    for (T access : parentAccesses) {
      arrayShapes = arrayShapes.stream()
        .filter(shape -> accessPredicate.apply(shape.getKey(), access) || shape.getKey() instanceof PhpAnyExpressionArgument)
        .flatMap(shape -> shape.getChildren().stream())
        .collect(Collectors.toList());
    }

    return arrayShapes;
  }

  /**
   * A key matches when its value equals the access's value, when it equals the access, or when the
   * access is the wildcard that a non-literal index or a foreach level produces.
   */
  public static Collection<PhpShapeEntry> collectShapesByParentAccesses(ArrayDeque<PhpExpectedFunctionArgument> parentAccesses,
                                                                                               Collection<PhpShapeEntry> arrayShapes) {
    return collectShapesByParentAccesses(parentAccesses, (key, access) ->
      key.getValue().equals(access.getValue()) ||
      key.equals(access) ||
      access instanceof PhpAnyExpressionArgument, arrayShapes);
  }

  /**
   * Example: in foreach ($rows as $row) { $row[<caret>] }, $row resolves to the foreach variable,
   * so a wildcard is prepended and $rows is returned. The shapes of $rows narrowed by the wildcard
   * yield the element keys.
   */
  @Nullable
  public static PsiElement findTargetValue(PsiElement value, final ArrayDeque<PhpExpectedFunctionArgument> parentAccessesToFill) {
    value = fillParentAccesses(value, parentAccessesToFill);

    if (value instanceof Variable) {
      // Only the first resolved item that is a Variable is used, since the loop body always
      // returns.
      for (final PsiElement item : ((Variable)value).resolveLocal()) {
        if (!(item instanceof Variable)) {
          continue;
        }
        PsiElement array = value;
        PsiElement cur = item;
        // each enclosing foreach iterates over one more array dimension
        while (cur.getParent() instanceof final ForeachStatement foreach) {
          // The foreach level sits outside every access already recorded, so it goes at the front.
          parentAccessesToFill.addFirst(PhpAnyExpressionArgument.INSTANCE);
          cur = foreach.getParent();
          // The foreach's array may itself be an access or a literal, so its own accesses are
          // prepended as well.
          array = fillParentAccesses(foreach.getArray(), parentAccessesToFill);
        }
        // With no enclosing foreach, array is still the variable, which fillParentAccesses returns
        // unchanged.
        return fillParentAccesses(array, parentAccessesToFill);
      }
    }
    return value;
  }

  @Nullable
  private static PsiElement fillParentAccesses(@Nullable PsiElement value,
                                               final ArrayDeque<PhpExpectedFunctionArgument> parentAccessesToFill) {
    // Only literals and array accesses are unwound; any other element is returned as it is.
    if (value instanceof ArrayCreationExpression arrayCreationExpression) {
      value = fillArrayCreationParentAccesses(arrayCreationExpression, parentAccessesToFill);
    }
    else if (value instanceof ArrayAccessExpression arrayAccessExpression) {
      value = fillArrayAccessParentAccesses(arrayAccessExpression, parentAccessesToFill);
    }

    return value;
  }

  @NotNull
  private static ArrayCreationExpression fillArrayCreationParentAccesses(@NotNull ArrayCreationExpression value,
                                                                         final ArrayDeque<PhpExpectedFunctionArgument> parentAccessesToFill) {
    // Climbs while this literal is the value of a keyed pair inside another literal, two PSI
    // levels up. For ['a' => ['b' => [<caret>]]], 'b' and then 'a' are prepended, giving [a, b],
    // and the outermost literal is returned.
    while (value.getParent().getParent() instanceof final ArrayHashElementImpl arrayHashElement &&
           arrayHashElement.getKey() != null &&
           arrayHashElement.getParent() instanceof final ArrayCreationExpression parentArrayCreationExpression) {

      final PhpExpectedFunctionArgument argument = PhpExpectedFunctionArgumentsIndex.getExpectedArgument(arrayHashElement.getKey(),
                                                                                                         0,
                                                                                                         0,
                                                                                                         null,
                                                                                                         false);

      parentAccessesToFill.addFirst(argument);

      value = parentArrayCreationExpression;
    }
    return value;
  }

  @Nullable
  private static PsiElement fillArrayAccessParentAccesses(@Nullable PsiElement value,
                                                          final ArrayDeque<PhpExpectedFunctionArgument> parentAccessesToFill) {
    // Each pass peels the rightmost index; addFirst keeps the deque in source order.
    while (value instanceof ArrayAccessExpression) {
      final ArrayIndex index = ((ArrayAccessExpression)value).getIndex();
      // A missing index passes null on to getParentAccesses.
      final PhpPsiElement indexValue = index != null ? index.getValue() : null;
      final PhpExpectedFunctionArgument parentAccess = getParentAccesses(indexValue);
      value = ((ArrayAccessExpression)value).getValue();

      parentAccessesToFill.addFirst(parentAccess);
    }
    return value;
  }

  @NotNull
  public static PhpExpectedFunctionArgument getParentAccesses(final PhpPsiElement indexValue) {
    // An index that can be a shape key becomes a concrete expected argument; anything else becomes
    // the wildcard, which matches every key at that level.
    return PhpArrayKeyDoesNotMatchArrayShapeInspection.isPossibleArrayShapeIndex(indexValue)
           ? PhpExpectedFunctionArgumentsIndex
             .getExpectedArgument(indexValue, 0, 0,
                                  null, false)
           : PhpAnyExpressionArgument.INSTANCE;
  }

  @Nullable
  private static String getTypeNameFromImportTag(@Nullable final PsiElement element) {
    // Reads a doc tag's identifier token, which names the type the tag declares.
    if (element instanceof final PhpDocTag tag) {
      final var type = PhpPsiUtil.getChildOfType(tag, PhpDocTokenTypes.DOC_IDENTIFIER);
      if (type != null) {
        return type.getText();
      }
    }
    return null;
  }

  private static PhpDocType getAliasDocType(final @NotNull PhpClass phpClass,
                                            final @NotNull String typeName) {
    final PhpDocComment docComment = phpClass.getDocComment();
    if (docComment != null) {
      // The cast holds because getTypeNameFromImportTag returns non-null only for PhpDocTag
      // children.
      final PhpDocTag importTag =
        (PhpDocTag)PhpPsiUtil.getChildByCondition(docComment, child -> typeName.equals(getTypeNameFromImportTag(child)));
      if (importTag != null) {
        final PsiElement aliasIdentifier = PhpDocTagAliasTypeProvider.getAliasIdentifier(importTag);
        if (aliasIdentifier != null) {
          // The doc type that follows the alias identifier is the definition whose shape entries
          // are collected.
          return PhpPsiUtil.getNextSiblingByCondition(aliasIdentifier, PhpDocType.INSTANCEOF);
        }
      }
    }
    return null;
  }

  @NotNull
  private static Stream<PhpShapeEntry> resolveShapesFromImportedType(final PsiElement value, final String signature) {
    // The signature carries both the type name and its defining class; if either cannot be
    // extracted, no shapes result.
    final String typeName = PhpDocTagAliasTypeProvider.typeNameFromSignature(signature);
    final String containingClassFqn = PhpDocTagAliasTypeProvider.classFqnFromSignature(signature);

    if (typeName == null || containingClassFqn == null) {
      return Stream.empty();
    }

    // Every class indexed under that FQN is searched, so several candidates can each contribute
    // entries.
    return PhpIndex.getInstance(value.getProject())
      .getClassesByFQN(containingClassFqn)
      .stream()
      .map(classCandidate -> getAliasDocType(classCandidate, typeName))
      .filter(Objects::nonNull)
      .flatMap(docType -> PhpDocArrayShapeProvider.collectShapesFromAttributeList(docType).stream());
  }

  @NotNull
  private static Stream<PhpShapeEntry> arrayShapesFromTypes(final PsiElement value) {
    // Only references carry signature parts. An alias-typed part is resolved through its class doc
    // comment, and any other part is looked up through the array-shape type provider.
    return value instanceof PhpReference ? ((PhpReference)value).getSignatureParts().stream()
      .flatMap(s -> PhpDocTagAliasTypeProvider.KEY.signed(s) ? resolveShapesFromImportedType(value, s) :
                    PhpArrayShapeIndexTP.fetchArrayShapeEntries(value.getProject(), s)) :
           Stream.empty();
  }
}
