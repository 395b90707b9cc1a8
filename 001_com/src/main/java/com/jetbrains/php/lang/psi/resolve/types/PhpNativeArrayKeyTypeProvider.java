/*
 * Infers an array's key type, which can be int, string or both, either from an array literal or
 * from the writes that reach a variable through control flow. Two shared flags, isInt and
 * isString, are set while keys are inspected. A key that is not exactly int or string clears both
 * flags and stops the scan, which leads to an empty type. The final flags become key types signed
 * with this class's own key, because the class is itself a type key. complete and getBySignature
 * return null, so all work happens in getType.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets type based on type of keys in array.
 */
public final class PhpNativeArrayKeyTypeProvider extends PhpCharBasedTypeKey implements PhpTypeProvider4 {
  public static final char KEY = '\u3232';

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int depth, Project project) {
    return null;
  }

  @Override
  public @NotNull PhpType getType(PsiElement array) {
    // Both flags start false, so with no evidence the result is EMPTY.
    Ref<Boolean> isInt = new Ref<>(false);
    Ref<Boolean> isString = new Ref<>(false);

    if (array instanceof ArrayCreationExpression arrayCreationExpression) {
      processTypes(arrayCreationExpression, isInt, isString);
    }
    else if (array instanceof Variable v && !(array.getParent() instanceof PhpExpression)) {
      // key types are collected from the writes that precede this access
      PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(v, PhpAccessVariableInstruction.class);
      // When the variable has no access instruction, both flags stay false and the result is
      // EMPTY.
      if (instruction != null) {
        Ref<Boolean> ambiguity = new Ref<>(false);
        CharSequence variableName = instruction.getVariableName();

        // Walks the instructions that precede this access; a handler returns false to stop the
        // walk once it has marked ambiguity.
        PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction accessInstruction) {
            if (PhpLangUtil.equalsVariableNames(accessInstruction.getVariableName(), variableName)) {
              if (accessInstruction.getAccess().isWrite()) {
                // A whole-variable write must assign an array literal. Any other value casts to
                // null, which clears both flags and marks ambiguity. For $a = ['x' => 1] before
                // this read, only isString is set.
                if (!processTypes(ObjectUtils.tryCast(((PhpAccessVariableInstructionImpl)accessInstruction).getAssignedValue(), ArrayCreationExpression.class), isInt, isString)) {
                  ambiguity.set(true);

                  return false;
                }
              }
            }
            return super.processAccessVariableInstruction(accessInstruction);
          }

          @Override
          public boolean processArrayAccessInstruction(PhpArrayAccessInstruction arrayAccessInstruction) {
            // Element writes to the same variable add their keys: $a[] = v has no key and means
            // int, a scalar key contributes its own type, and any other key expression marks
            // ambiguity.
            if (PhpLangUtil.equalsVariableNames(arrayAccessInstruction.getVariableName(), variableName) && arrayAccessInstruction.getAccess().isWrite()) {
              final PsiElement key = arrayAccessInstruction.getKey();
              if (key == null)
                isInt.set(true);
              else if (!(PhpPsiUtil.isOfType(key, PhpElementTypes.SCALARS) && processTypes(isInt, isString, new PhpType().add(key)))) {
                ambiguity.set(true);
                return false;
              }
            }
            return super.processArrayAccessInstruction(arrayAccessInstruction);
          }
        });

        // Ambiguity throws away everything collected so far.
        if (ambiguity.get()) return PhpType.EMPTY;
      }
    }

    return processTypes(isInt, isString);
  }

  private static boolean processTypes(@Nullable ArrayCreationExpression array, Ref<Boolean> isInt, Ref<Boolean> isString) {
    // A null array clears both flags, so an assignment that is not a literal also cancels keys
    // collected earlier.
    if (array == null) {
      isInt.set(false);
      isString.set(false);
      return false;
    }

    // Only the first MAX_ARRAY_VALUES entries are inspected. Entries without a key are positional
    // and imply int keys, so ['a' => 1, 2] sets both flags.
    for (PhpPsiElement e : ArrayCreationExpressionImpl.children(array).limit(PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES)) {
      if (e instanceof ArrayHashElement hashElement) {
        PhpType keyType = new PhpType().add(hashElement.getKey());
        if (!processTypes(isInt, isString, keyType)) return false;
      }
      else {
        isInt.set(true);
      }
    }
    return true;
  }

  private PhpType processTypes(Ref<Boolean> isInt, Ref<Boolean> isString) {
    if (isInt.get() && !isString.get()) {
      return getKeys("\\int");
    }
    else if (isString.get() && !isInt.get()) {
      return getKeys("\\string");
    }
    else if (isInt.get()) {
      // Reached only when both flags are set, giving the union of the signed string and int keys;
      // ['a' => 1, 2] therefore yields string or int.
      return PhpType.or(getKeys("\\string"), getKeys("\\int"));
    }

    return PhpType.EMPTY;
  }

  private @NotNull PhpType getKeys(String keyType) {
    // sign is inherited from PhpCharBasedTypeKey, so the key type is wrapped in a signature that
    // uses KEY.
    return new PhpType().add(sign(keyType));
  }

  private static boolean processTypes(Ref<Boolean> isInt, Ref<Boolean> isString, PhpType t) {
    // Only exact equality with PhpType.INT or PhpType.STRING counts; any other type clears both
    // flags and returns false.
    if (PhpType.INT.equals(t)) {
      isInt.set(true);
      return true;
    }
    else if (PhpType.STRING.equals(t)) {
      isString.set(true);
      return true;
    }
    else {
      isString.set(false);
      isInt.set(false);
      return false;
    }
  }

  @Nullable
  @Override
  public PhpType complete(String signature, Project project) {
    return null;
  }
}
