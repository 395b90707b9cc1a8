/*
 * Reports PHP array literals in which two or more entries use the same key, judged by the key's
 * resolved value rather than its text. Keys are turned into KeyDescriptor values. Constants and
 * class constants are followed through their default-value index entries, up to MAX_RESOLVE_JUMPS
 * levels. Variables are tagged with how often they have been written earlier in the literal, and
 * concatenations are combined from their operands. getKeyValueToKeyElementMap groups the entries
 * of one literal by equal descriptors. The visitor takes such groups from
 * PhpPreviousFunctionDfaAnalyzerProcessor.doUnwrapMergedArrays and flags the keys of each group of
 * two or more.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function.PhpPreviousFunctionDfaAnalyzerProcessor;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFileConstantsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex.PhpParameterConstantDefaultValueMatcher;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDuplicateArrayKeysInspection extends PhpInspection {
  /**
   * Caps how many constant-to-constant hops multiResolveToFinalValue follows, so chains like A =
   * B, B = A end after five steps and yield a signature-only descriptor instead of recursing
   * forever.
   */
  private static final int MAX_RESOLVE_JUMPS = 5;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        // Each map entry is one descriptor and the hash elements whose keys produced it, taken
        // from the arrays related to this element.
        for (Map.Entry<KeyDescriptor, List<ArrayHashElement>> entry :
          PhpPreviousFunctionDfaAnalyzerProcessor.doUnwrapMergedArrays(element, true, true).entrySet()) {
          List<ArrayHashElement> duplicates = entry.getValue();

          if (duplicates.size() >= 2) {
            KeyDescriptor valueWithSignature = entry.getKey();

            // A descriptor with neither a value nor a signature, such as one made from a key whose
            // text could not be turned into a string, says nothing about equality, so its group is
            // skipped.
            if (valueWithSignature.getActualValue() == null
                && valueWithSignature.getSignature() == null) {
              continue;
            }

            // The actual value is passed on so that the message can name it; a signature-only key
            // gets the generic message.
            highlightDuplicates(valueWithSignature.getActualValue(), duplicates, element);
          }
        }
      }

      // Registers one problem per qualifying key in the group and, on the fly, links each key to
      // the next duplicate so the user can cycle through them.
      private void highlightDuplicates(@Nullable String keyValue, @NotNull List<ArrayHashElement> duplicateKeys, final PhpPsiElement element) {
        for (int i = 0; i < duplicateKeys.size(); i++) {
          ArrayHashElement hashElement = duplicateKeys.get(i);
          PsiElement key = hashElement.getKey();

          if (key == null) {
            continue;
          }

          // Keys outside the visited element are left for the visit of the element that contains
          // them.
          if (!PsiTreeUtil.isAncestor(element, key, false)) {
            continue;
          }

          // A key is flagged when it is the last of the group or when the next duplicate also lies
          // inside this element.
          if (i >= duplicateKeys.size() - 1
              || PsiTreeUtil.isAncestor(element, duplicateKeys.get(i + 1), false)) {

            if (isOnTheFly) {
              // The modulo wraps the last key round to the first: with three duplicates, i = 2
              // navigates to index 0.
              ArrayHashElement nextElement = duplicateKeys.get((i + 1) % duplicateKeys.size());
              PsiElement nextKey = nextElement.getKey();

              // Without a target for the navigation fix, this key is not registered at all in
              // on-the-fly mode.
              if (nextKey == null) {
                continue;
              }

              holder.problem(key, getProblem(key, keyValue))
                .fix(new PhpNavigateToElementQuickFix(nextKey, PhpBundle.message("quickfix.navigate.to.duplicate.array.key")))
                .register();
            }
            else {
              // Batch runs get the problem without the navigation fix.
              holder.registerProblem(key, getProblem(key, keyValue));
            }
          }
        }
      }
    };
  }

  @NotNull
  public static Map<KeyDescriptor, List<ArrayHashElement>> getKeyValueToKeyElementMap(ArrayCreationExpression expression) {
    Map<KeyDescriptor, List<ArrayHashElement>> keyValueToKeyElement = new HashMap<>();
    // Maps a variable name to the number of times it has been written in earlier entries. A name
    // enters the map only when it first appears as a key.
    Map<CharSequence, Integer> writtenOrders = new HashMap<>();

    for (ArrayHashElement hashElement : expression.getHashElements()) {
      PhpPsiElement keyElement = hashElement.getKey();
      // The descriptor is built before this entry's writes are counted, so an assignment inside an
      // entry affects only the keys that follow it.
      KeyDescriptor keyValueWithSignature = keyElement != null ? getKeyValueWithSignature(keyElement, writtenOrders) : null;

      if (keyValueWithSignature != null) {
        keyValueToKeyElement
          .computeIfAbsent(keyValueWithSignature, s -> new SmartList<>())
          .add(hashElement);
      }

      // For example, in [$a => 1, ($a = 2) => 0, $a => 3] the first $a gets order 1 and the third
      // gets order 2, so they do not match.
      incrementVariablesWrittenOrder(writtenOrders, hashElement);
    }

    return keyValueToKeyElement;
  }

  // A variable reassigned inside an element gets a new order, so later keys using it are not treated as equal
  private static void incrementVariablesWrittenOrder(Map<CharSequence, Integer> writtenOrders, ArrayHashElement hashElement) {
    // Only names already in the map are bumped, and only on write access; a variable never used as
    // a key is not tracked.
    for (Variable variable : PsiTreeUtil.findChildrenOfType(hashElement, Variable.class)) {
      String name = variable.getName();

      if (writtenOrders.containsKey(name)) {
        if (variable.isWriteAccess(true)) {
          writtenOrders.computeIfPresent(name, (k, v) -> v + 1);
        }
      }
    }
  }

  @Nullable
  public static KeyDescriptor getKeyValueWithSignature(@NotNull PhpPsiElement firstChild, Map<CharSequence, Integer> writtenOrders) {
    if (firstChild instanceof ConstantReference || firstChild instanceof ClassConstantReference) {
      // Strict multi-resolve may return several targets, for example one constant defined in
      // different files.
      Collection<PhpNamedElement> resolveResults = ((PhpReference)firstChild).multiResolveStrict(PhpNamedElement.class);

      // return early for unresolved <expression>::class and <expression>::<class constant> cases
      if (resolveResults.isEmpty() && firstChild instanceof ClassConstantReference) {
        PhpExpression classReference = ((ClassConstantReference)firstChild).getClassReference();

        if (classReference instanceof ClassReference) {
          // Joins the class FQN and the constant name with "::", so two unresolved references to
          // the same constant of the same class still match.
          return new MyKeyDescriptor(((ClassReference)classReference).getFQN() + "::" + firstChild.getName(), null);
        }
        else {
          return new MyKeyDescriptor(PhpCodeInsightUtil.toString(firstChild), null);
        }
      }

      // Drops repeated actual values so that several definitions agreeing on one value count as
      // one. Signature-only descriptors have a null value and are all kept.
      Set<String> alreadyPresentKeyValues = new SmartHashSet<>();
      List<KeyDescriptor> values = resolveResults.stream()
        .filter(resolve -> resolve instanceof Constant || isClassConstant(resolve))
        .flatMap(resolve -> PhpDuplicateArrayKeysInspection.multiResolveToFinalValue(resolve, MAX_RESOLVE_JUMPS).stream())
        .filter(keyValueToSignature -> keyValueToSignature.getActualValue() == null
                                       || alreadyPresentKeyValues.add(keyValueToSignature.getActualValue()))
        .collect(Collectors.toCollection(SmartList::new));

      // getOnlyItem yields null unless exactly one descriptor remains. An ambiguous constant, or
      // an unresolved plain constant with no results, therefore produces no descriptor and its
      // entry is not grouped.
      return ContainerUtil.getOnlyItem(values);
    }
    else if (firstChild instanceof Variable) {
      // The first use of a name registers it with order 1, which is what lets
      // incrementVariablesWrittenOrder start tracking its writes.
      Integer order = writtenOrders.computeIfAbsent(firstChild.getName(), n -> 1);
      return new VariableKeyDescriptor(firstChild.getText(), order);
    }
    else if (firstChild instanceof ConcatenationExpression) {
      ConcatenationExpression concatenationExpression = (ConcatenationExpression)firstChild;
      PhpPsiElement leftOperand = ObjectUtils.tryCast(concatenationExpression.getLeftOperand(), PhpPsiElement.class);
      PhpPsiElement rightOperand = ObjectUtils.tryCast(concatenationExpression.getRightOperand(), PhpPsiElement.class);

      if (leftOperand != null && rightOperand != null) {
        KeyDescriptor leftKeyDescriptor = getKeyValueWithSignature(leftOperand, writtenOrders);
        KeyDescriptor rightKeyDescriptor = getKeyValueWithSignature(rightOperand, writtenOrders);

        // Both sides must carry a value or a signature; otherwise the whole concatenation gets no
        // descriptor and its entry is not grouped.
        if (leftKeyDescriptor != null
            && (leftKeyDescriptor.getSignature() != null || leftKeyDescriptor.getActualValue() != null)
            && rightKeyDescriptor != null
            && (rightKeyDescriptor.getSignature() != null || rightKeyDescriptor.getActualValue() != null)) {
          return new MergedKeyDescriptor(leftKeyDescriptor, rightKeyDescriptor);
        }
      }

      return null;
    }
    else if (firstChild instanceof ParenthesizedExpression) {
      // Parentheses are unwrapped so that (K) and K produce equal descriptors. If nothing can be
      // extracted, the text fallback below is used.
      PhpPsiElement extractedArgument = ((ParenthesizedExpression)firstChild).extract();

      if (extractedArgument != null) {
        return getKeyValueWithSignature(extractedArgument , writtenOrders);
      }
    }

    // Any other key is compared by its string form, with a null signature.
    return new MyKeyDescriptor(PhpCodeInsightUtil.toString(firstChild), null);
  }

  @NotNull
  private static List<KeyDescriptor> multiResolveToFinalValue(@NotNull PhpNamedElement element, int resolveJumpsLeft) {
    Collection<PhpParameterDefaultValueMatcher> matchers = getValueMatchers(element);

    // A named element that is neither a constant nor a class constant, or has no indexed default
    // value, contributes nothing.
    if (matchers.isEmpty()) {
      return Collections.emptyList();
    }

    List<KeyDescriptor> finalValues = new SmartList<>();

    for (PhpParameterDefaultValueMatcher matcher : matchers) {
      String value = matcher.getValue();

      // A constant matcher holds the signature of another constant, which is resolved further
      // while hops remain.
      if (matcher instanceof PhpParameterConstantDefaultValueMatcher) {
        if (resolveJumpsLeft > 0) {
          multiResolveToConstantFinalValue(element.getProject(), value, finalValues, resolveJumpsLeft);
        }
        else {
          // When the hops run out, the signature itself becomes the key identity.
          finalValues.add(new MyKeyDescriptor(null, value));
        }
      }
      else {
        // Any other matcher holds a literal default value, which is used directly as the actual
        // value.
        finalValues.add(new MyKeyDescriptor(value, null));
      }
    }

    return finalValues;
  }

  private static void multiResolveToConstantFinalValue(@NotNull Project project,
                                                       String value,
                                                       List<KeyDescriptor> finalValues,
                                                       int resolveJumpsLeft) {
    List<? extends PhpNamedElement> constants =
      ContainerUtil.filter(PhpIndex.getInstance(project).getBySignature(value),
                           element -> element instanceof Constant || isClassConstant((PhpNamedElement)element));

    for (PhpNamedElement constant : constants) {
      // Each hop lowers the budget by one. For example, with const A = B and const B = 'x',
      // resolving A reaches B with 4 hops left and returns B's literal value.
      List<KeyDescriptor> resolvedValues = multiResolveToFinalValue(constant, resolveJumpsLeft - 1);
      finalValues.addAll(resolvedValues);

      if (resolvedValues.isEmpty()) {
        // One signature descriptor is added per candidate that yields no value, so several such
        // candidates leave several entries for getOnlyItem.
        finalValues.add(new MyKeyDescriptor(null, value)); // current constant (w/ unknown value) is that we can use for further resolving
      }
    }

    if (constants.isEmpty()) {
      // If the index finds no matching constant, the signature itself stands in as the key
      // identity.
      finalValues.add(new MyKeyDescriptor(null, value)); // current constant (w/ unknown value) is that we can use for further resolving
    }
  }

  @NotNull
  private static Collection<PhpParameterDefaultValueMatcher> getValueMatchers(@NotNull PhpNamedElement element) {
    // Global constants and class constants read their default values from separate indexes.
    if (element instanceof Constant) {
      return PhpFileConstantsDefaultValueMatcherIndex.getDefaultValueMatchers((Constant)element);
    }
    else if (isClassConstant(element)) {
      return PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher(((Field)element));
    }
    else {
      return Collections.emptyList();
    }
  }

  private static boolean isClassConstant(PsiElement element) {
    return element instanceof Field && ((Field)element).isConstant();
  }

  /**
   * Used as a hash-map key when grouping entries, so every implementation needs consistent equals
   * and hashCode.
   */
  public interface KeyDescriptor {
    KeyDescriptor[] EMPTY_ARRAY = {};

    String getActualValue();

    String getSignature();
  }

  private static class MyKeyDescriptor implements KeyDescriptor {
    @Nullable
    private final String myActualValue;
    @Nullable
    private final String mySignature;

    private MyKeyDescriptor(@Nullable String actualValue, @Nullable String signature) {
      myActualValue = actualValue;
      mySignature = signature;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // The exact-class check keeps a plain descriptor from matching a VariableKeyDescriptor with
      // the same text, and vice versa.
      if (o == null || getClass() != o.getClass()) return false;
      KeyDescriptor value = (KeyDescriptor)o;
      return Objects.equals(myActualValue, value.getActualValue()) && Objects.equals(mySignature, value.getSignature());
    }

    @Override
    public int hashCode() {
      return Objects.hash(myActualValue, mySignature);
    }

    @Override
    @Nullable
    public String getActualValue() {
      return myActualValue;
    }

    @Override
    @Nullable
    public String getSignature() {
      return mySignature;
    }
  }

  /**
   * Compares the variable's text together with its write order. The same variable matches only
   * between two writes of it.
   */
  private static class VariableKeyDescriptor extends MyKeyDescriptor {
    @NotNull
    private final Integer myWrittenOrder;

    private VariableKeyDescriptor(@NotNull String variableText, @NotNull Integer order) {
      super(variableText, null);
      myWrittenOrder = order;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      VariableKeyDescriptor that = (VariableKeyDescriptor)o;

      return myWrittenOrder.equals(that.myWrittenOrder);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), myWrittenOrder);
    }
  }

  private static class MergedKeyDescriptor implements KeyDescriptor {
    private final KeyDescriptor[] myDescriptors;

    private MergedKeyDescriptor(KeyDescriptor... descriptors) {
      myDescriptors = descriptors;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MergedKeyDescriptor that = (MergedKeyDescriptor)o;
      // Equal only when each component matches in order, so A . B differs from B . A.
      return Arrays.equals(myDescriptors, that.myDescriptors);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(myDescriptors);
    }

    @Override
    public String getActualValue() {
      // StringJoiner turns a null part into the text "null", so this getter and getSignature
      // return a non-null string even when a component lacks that value.
      return Arrays.stream(myDescriptors).map(KeyDescriptor::getActualValue).collect(Collectors.joining(" . "));
    }

    @Override
    public String getSignature() {
      return Arrays.stream(myDescriptors).map(KeyDescriptor::getSignature).collect(Collectors.joining(" . "));
    }
  }

  @Nls
  private static String getProblem(@NotNull PsiElement key, @Nullable String keyValue) {
    // The value is quoted only for reference keys, such as constants, that are not built-in
    // constants; every other key gets the generic text.
    if (keyValue != null && key instanceof PhpReference && !PhpLangUtil.isBuiltInConstant(((PhpReference)key).getName())) {
      return PhpBundle.message("inspection.duplicate.array.keys.problem.0", keyValue);
    }

    return PhpBundle.message("inspection.duplicate.array.keys.problem");
  }
}
