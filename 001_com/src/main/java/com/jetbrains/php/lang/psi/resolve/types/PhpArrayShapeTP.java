/*
 * Infers PHP expression types from declared array shapes in three cases: an array access `$a[k]`,
 * a variable bound as a foreach value, and a target of list/array destructuring. Each case finds
 * the accessed array and a key, then asks each registered PhpArrayShapesProvider for shape entries
 * and joins the types of the matching ones. Keys that are constants to be inlined become deferred
 * signatures under this provider's key, which complete later resolves through the constants
 * default-values index. When no provider yields a type, a reference carrying function, method or
 * field signatures is encoded as a deferred signature under PhpArrayShapeIndexTP.KEY.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.attributes.PhpArrayKeyDoesNotMatchArrayShapeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapesProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpConstantsArrayShapesDefaultValuesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionConstantArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayShapeTP implements PhpTypeProvider4 {

  /**
   * Index text used when the key cannot be a shape index (see encodeIndexValue), and for foreach
   * values, where every entry's type is wanted.
   */
  public static final String ANY_INDEX = " ";

  @Override
  public char getKey() {
    return '\u9999';
  }

  /**
   * Array access is tried first. A Variable is checked for a foreach binding before falling back
   * to destructuring. Any other PhpExpression goes straight to destructuring, and non-expressions
   * give null.
   */
  @Override
  public @Nullable PhpType getType(PsiElement e) {
    if (e instanceof ArrayAccessExpression access) {
      PsiElement value = access.getValue();
      ArrayIndex index = access.getIndex();
      // An empty index such as `$a[]` leaves indexValue null, which makes the two-argument
      // overload return null.
      PhpPsiElement indexValue = index != null ? index.getValue() : null;
      return getTypeFromArrayShapeAccess(value, indexValue);
    }

    if (e instanceof PhpExpression) {
      if (e instanceof Variable) {
        PhpScopeHolder scope = PhpPsiUtil.getScopeHolder(e);
        if (scope != null) {
          PhpAccessVariableInstruction variableRead = PhpControlFlowUtil
            .getAccessInstructionInScopeHolder(scope, (PhpPsiElement)e, PhpAccessVariableInstruction.class);

          PsiElement array = getForeachArray(variableRead, scope.getControlFlow());
          if (array != null) {
            // possibleIndex is false, so neither the inlined-constant branch nor the predicate is
            // consulted and the types of all shape entries are joined into the element type.
            return getTypeFromArrayShapeAccess(array, false, ANY_INDEX, null, key -> true);
          }
        }
      }

      return getTypeFromArrayDestructing((PhpExpression)e);
    }

    return null;
  }

  @Nullable
  private static PsiElement getForeachArray(@Nullable PhpAccessVariableInstruction variableRead, @NotNull PhpControlFlow flow) {
    if (variableRead == null) return null;

    // A cheap check of enclosing foreach statements runs before the control-flow walk, so most
    // variables skip the walk.
    if (!insidePotentialForeachByValue(flow, variableRead)) return null;

    Ref<PsiElement> res = new Ref<>(null);

    // Walks the accesses of the same variable that precede the read. The first relevant one
    // decides the result.
    PhpControlFlowUtil.processPreviousVariableAccesses(variableRead, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpPsiElement anchor = instruction.getAnchor();
        // A write whose anchor is the foreach's value variable is the by-value binding, and the
        // iterated array becomes the source. Returning false ends the walk.
        if (anchor.getParent() instanceof ForeachStatement foreach && foreach.getValue() == anchor) {
          res.set(foreach.getArray());
          return false;
        }

        // Otherwise the walk stops at the first earlier write. A plain assignment hides any foreach
        // binding, so the foreach array must not be used.
        if (instruction.getAccess().isWrite()) {
          return false;
        }

        // Reads do not decide anything, so the walk continues past them.
        return super.processAccessVariableInstruction(instruction);
      }
    });

    // Null when a plain write came first or the walk ended without reaching a foreach binding.
    return res.get();
  }

  /**
   * Climbs every enclosing ForeachStatement from the read's anchor. Returns true for the first one
   * that has a statement instruction in this flow and whose value variable has the same name as
   * the read.
   */
  private static boolean insidePotentialForeachByValue(PhpControlFlow flow, PhpAccessVariableInstruction variableRead) {
    PhpPsiElement anchor = variableRead.getAnchor();
    while ((anchor = PhpPsiUtil.getParentOfClass(anchor, ForeachStatement.class)) != null) {
      PhpStatementInstruction foreach = flow.getInstruction(anchor, PhpStatementInstruction.class);
      if (foreach != null &&
          foreach.getStatement() instanceof ForeachStatement foreachStatement &&
          foreachStatement.getValue() != null &&
          PhpLangUtil.equalsVariableNames(foreachStatement.getValue().getName(), variableRead.getVariableName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The expression must sit directly in an ARRAY_VALUE and have a MultiassignmentExpression
   * ancestor below any Statement. It must also be one of that assignment's variables; otherwise
   * the result is null.
   */
  private PhpType getTypeFromArrayDestructing(PhpExpression e) {
    PsiElement parent = e.getParent();
    if (!PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_VALUE)) {
      return null;
    }

    MultiassignmentExpression assignment = PhpPsiUtil.getParentByCondition(parent,
                                                                           MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    if (assignment == null) {
      return null;
    }

    if (!assignment.getVariables().contains(e)) {
      return null;
    }

    PhpPsiElement value = assignment.getValue();
    // The first PSI child of the assigned value is taken as the array whose shape supplies the
    // types.
    PsiElement assignedValue = value != null ? value.getFirstPsiChild() : null;
    // Keyed form such as `['id' => $x] = $row` reuses the array-access path with the written key.
    if (parent.getParent() instanceof ArrayHashElement hashElement) {
      PhpPsiElement key = hashElement.getKey();
      return getTypeFromArrayShapeAccess(assignedValue, key);
    }

    // Positional form: the index is the number of commas before the slot. In `[$a, $b, $c] =
    // $row`, `$c` has two commas before it and gets "2", and only numeric scalar keys equal to "2"
    // match, so a string key '2' does not.
    String index = String.valueOf(countCommasBefore(parent));
    return getTypeFromArrayShapeAccess(assignedValue, true, index, index, key -> isNumberScalarArgumentWithValue(key, index));
  }

  /**
   * Counts comma tokens among the element and all its previous siblings. Skipped slots such as `[,
   * $b]` still count, so `$b` gets 1.
   */
  private static int countCommasBefore(PsiElement parent) {
    int res = 0;

    PsiElement i = parent;
    while (i != null) {
      if (PhpPsiUtil.isOfType(i, PhpTokenTypes.opCOMMA)) {
        res++;
      }
      i = i.getPrevSibling();
    }

    return res;
  }

  private static boolean isNumberScalarArgumentWithValue(PhpExpectedFunctionArgument key, String value) {
    return key instanceof PhpExpectedFunctionScalarArgument &&
           !((PhpExpectedFunctionScalarArgument)key).isStringLiteral() &&
           key.getValue().equals(value);
  }

  /**
   * Both the encoded index and the raw source text are passed on. Matching against shape keys is
   * left to the key's own matches check.
   */
  private @Nullable PhpType getTypeFromArrayShapeAccess(@Nullable PsiElement value, @Nullable PhpPsiElement indexValue) {
    if (value == null || indexValue == null) {
      return null;
    }

    boolean possibleIndex = PhpArrayKeyDoesNotMatchArrayShapeInspection.isPossibleArrayShapeIndex(indexValue);
    return getTypeFromArrayShapeAccess(
      value,
      possibleIndex,
      encodeIndexValue(indexValue),
      indexValue.getText(),
      key -> key.matches(indexValue)
    );
  }

  private @Nullable PhpType getTypeFromArrayShapeAccess(@Nullable PsiElement value,
                                                        boolean possibleIndex,
                                                        @NlsSafe String encodedIndexValue,
                                                        @NlsSafe @Nullable String indexValueText,
                                                        Predicate<PhpExpectedFunctionArgument> shapePredicate) {
    // findTargetValue replaces value and fills this deque. collectShapesByParentAccesses then uses
    // it to narrow each provider's shapes.
    ArrayDeque<PhpExpectedFunctionArgument> parentAccesses = new ArrayDeque<>();
    value = PhpArrayShapeIndexCompletionProvider.findTargetValue(value, parentAccesses);
    if (value == null) {
      return null;
    }

    // Providers are tried in extension order, and the first one producing a non-empty type wins.
    for (PhpArrayShapesProvider provider : PhpArrayShapesProvider.EP_NAME.getExtensionList()) {
      PhpType type = new PhpType();

      Collection<PhpShapeEntriesIndex.PhpShapeEntry> arrayShapes = PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(parentAccesses,
                                                                                                                provider.getValues(value,
                                                                                                                                   true));

      for (PhpShapeEntriesIndex.PhpShapeEntry shape : arrayShapes) {
        PhpExpectedFunctionArgument key = shape.getKey();
        // For an inlined constant key, nothing is compared now. A deferred signature is added
        // instead: "#", this key, the signed constant, ".", and the index source text. complete
        // splits it again later.
        if (PhpShapeEntriesIndex.isConstantToBeInlined(shape) && possibleIndex) {
          String keyValue = key instanceof PhpExpectedFunctionConstantArgument
                            ? PhpTypeSignatureKey.CONSTANT.sign(key.getValue())
                            : PhpTypeSignatureKey.CLASS_CONSTANT.sign(key.getValue());
          type.add("#" + getKey() + keyValue + "." + indexValueText);
          continue;
        }

        // When the index cannot be a shape key, every entry passes and its type is added.
        if (possibleIndex && !shapePredicate.test(key)) {
          continue;
        }

        type.add(shape.getType());
      }

      if (!type.isEmpty()) {
        return type;
      }
    }

    // Reached only when no provider yielded any type.
    return getPossibleEncodedShape(value, encodedIndexValue, parentAccesses, PhpArrayShapeIndexTP.KEY);
  }

  /**
   * Only PhpReference values qualify, and only their function, method or field signature parts are
   * kept. With none left the result is null. The caller chooses the key, so other providers can
   * reuse this encoding.
   */
  public static @Nullable PhpType getPossibleEncodedShape(@NotNull PsiElement value,
                                                          String indexValue,
                                                          ArrayDeque<PhpExpectedFunctionArgument> parentAccesses,
                                                          PhpCharBasedTypeKey key) {
    PhpReference reference = ObjectUtils.tryCast(value, PhpReference.class);
    if (reference == null) {
      return null;
    }
    Collection<String> valueSignatures = ContainerUtil.filter(
      reference.getSignatureParts(),
      signature ->
        PhpTypeSignatureKey.FUNCTION.isSigned(signature) ||
        PhpTypeSignatureKey.METHOD.isSigned(signature) ||
        PhpTypeSignatureKey.FIELD.isSigned(signature)
    );
    return valueSignatures.isEmpty() ? null : encodeToPossibleShape(indexValue, valueSignatures, parentAccesses, key);
  }

  private static @NotNull PhpType encodeToPossibleShape(@NlsSafe String indexValue,
                                                       Collection<String> valueSignatures,
                                                       ArrayDeque<PhpExpectedFunctionArgument> parentAccesses,
                                                       PhpCharBasedTypeKey key) {
    // Each signature is wrapped, then one more wrapped part is appended: "." plus the wrapped
    // index plus the wrapped values of the parent accesses. All parts are concatenated into a
    // single signed type.
    String parentAccessesSerialized = PhpParameterBasedTypeProvider.wrapTypes(ContainerUtil.map(parentAccesses, a -> a.getValue()));
    String payload = StreamEx.of(valueSignatures)
      .append("." + PhpParameterBasedTypeProvider.wrap(indexValue) + parentAccessesSerialized)
      .map(PhpParameterBasedTypeProvider::wrap)
      .collect(Collectors.joining());

    PhpType type = payload.isEmpty() ? PhpType.EMPTY : new PhpType().add(key.sign(payload));
    //noinspection ConstantConditions
    return type;
  }

  /**
   * For example, the key 'id' becomes "id" in double quotes, and 0 stays 0.
   */
  private static @NlsSafe String encodeIndexValue(PhpPsiElement indexValue) {
    if (!PhpArrayKeyDoesNotMatchArrayShapeInspection.isPossibleArrayShapeIndex(indexValue)) {
      return ANY_INDEX;
    }

    // String literal keys are written with double quotes around their contents; other keys keep their source text.
    return indexValue instanceof StringLiteralExpression
           ? StringUtil.wrapWithDoubleQuote(((StringLiteralExpression)indexValue).getContents())
           : indexValue.getText();
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    int lastDot = expression.lastIndexOf('.');
    String signature = expression.substring(2, lastDot);
    String indexValue = expression.substring(lastDot + 1);

    return PhpIndex.getInstance(project)
      .getBySignature(signature)
      .stream()
      .flatMap(element -> PhpConstantsArrayShapesDefaultValuesIndex.shapes(project, element))
      .filter(shape -> shape.getKey().getValue().equals(indexValue))
      .map(PhpShapeEntriesIndex.PhpShapeEntry::getType)
      .reduce(new PhpType(), PhpType::add);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}
