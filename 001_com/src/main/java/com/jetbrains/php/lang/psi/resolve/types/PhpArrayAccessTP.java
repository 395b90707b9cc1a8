/*
 * Infers element types for array access and for foreach loop variables. getType handles a foreach
 * value, or a variable inside list()/[] destructuring in the loop header. It takes the iterated
 * expression's element type once, plus once per open destructuring level, and merges in generator
 * and control-flow types. complete and the public doComplete strip leading element-access signs
 * from a deferred signature and resolve the base globally. They then peel that many element levels
 * off each array-like type, with a generic offsetGet return type as an extra source.
 * getBySignature resolves the base through the index and maps the element types to classes,
 * interfaces or methods.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayAccessTP implements PhpTypeProvider4
{
  public static final char SEPARATOR = '.';

  @Override
  public char getKey() {
    return 'E';
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement arrayAccess)
  {
    if (arrayAccess instanceof ArrayAccessExpression) {

    }

    // handle foreach($arr as $key => $value)
    if (arrayAccess instanceof Variable) {
        final PsiElement parent = arrayAccess.getParent();
        if (parent instanceof ForeachStatement) {
            final ForeachStatement foreach = (ForeachStatement) parent;
            final PsiElement arr = foreach.getArray();

            // The loop key gets no type here, and an iterated expression without a type has no
            // elements to take a type from.
            if (foreach.getKey() == arrayAccess || !(arr instanceof PhpTypedElement)) {
                return null;
            }

            // For destructured variables, the first elementType yields the loop element and each
            // open group adds one more level. E.g. foreach ($a as [[$x]]) counts 2 groups, so
            // elementType is applied three times.
            final int numberOfNestedList = countNestedList(arrayAccess);
            if (numberOfNestedList > 0) {
                PhpType type = ((PhpTypedElement) arr).getType().elementType(PhpIteratedAccessTP.TYPE_KEY);
                for (int i = 0; i < numberOfNestedList; i++) {
                    type = type.elementType(PhpIteratedAccessTP.TYPE_KEY);
                }
                return type;
            } else if (arrayAccess == foreach.getValue()) {
                final PhpType iteratedType = new PhpType().add(((PhpTypedElement) arr).getType());

                // add element type from generator to elementType (e.g. in case of yield $this->foo)
                if (arr instanceof PhpReference && ContainerUtil.exists(((PhpReference) arr).resolveLocal(), s -> hasGeneratorOperands(s))) {
                    // The raw signature parts of the generator reference are added beside its
                    // resolved type, so yielded value types take part in elementType.
                    for (String signaturePart : ((PhpReference) arr).getSignatureParts()) {
                        iteratedType.add(signaturePart);
                    }
                }

                final PhpType type = iteratedType.elementType(PhpIteratedAccessTP.TYPE_KEY);

                // Types that reach the iterated expression along control flow, with loop back
                // edges ignored, are merged into the result. Without an access instruction or a
                // processor, only the element type is returned.
                final PhpAccessInstruction accessInstruction = PhpControlFlowUtil.getAccessInstruction((PhpPsiElement) arr, PhpAccessInstruction.class);
                if (accessInstruction != null) {
                    final PhpTypeAnalyzerProcessor processor = PhpTypeAnalyserVisitor.createProcessor(arr, null);
                    if (processor != null) {
                        PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(accessInstruction, false, processor);
                        return new PhpType().add(type).add(processor.getType());
                    }
                }

                return type;
            }
        }
    }
    return null;
  }

  private static boolean hasGeneratorOperands(final PhpNamedElement s) {
    return s instanceof Function && !PhpGeneratorsOperandsTypeIndex.getGeneratorOperands((Function) s).isEmpty();
  }

  /**
   * Counts the list(...) and [...] groups still open at the variable by walking forward from the
   * as keyword through siblings. A [ group starts with a depth counter of 1. A list group starts
   * at 0 until its opening parenthesis. Other parentheses and brackets adjust the innermost
   * counter, and a group is popped when its counter returns to 0. E.g. in [[$a], $b] the inner
   * group is closed before $b, so $b sees 1.
   */
  private static int countNestedList(final PsiElement variable) {
    PsiElement element = PhpPsiUtil.findPrevSiblingOfAnyType(variable, PhpTokenTypes.kwAS);
    final ArrayDeque<IntRef> currentListParensDepth = new ArrayDeque<>();

    while (element != null && element != variable) {
        element = element.getNextSibling();

        if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLBRACKET)) {
            currentListParensDepth.push(new IntRef(1));
        } else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwLIST)) {
            currentListParensDepth.push(new IntRef(0));
        } else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN)) {
            final IntRef p = currentListParensDepth.peek();
            if (p !=null) {
                p.inc();
            }
        } else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN, PhpTokenTypes.chRBRACKET)) {
            final IntRef p = currentListParensDepth.peek();
            if (p !=null) {
                final int v = p.get() - 1;
                p.set(v);
                if (v == 0) {
                    currentListParensDepth.pop();
                }
            }
        }
    }

    return currentListParensDepth.size();
  }

  @Override
  @Nullable
  public PhpType complete(String arrAccessSignature, Project project)
  {
    return doComplete(arrAccessSignature, project, PhpTypeSignatureKey.ARRAY_ELEMENT);
  }

  /**
   * Each element access prefixes the signature with two characters whose second character matches
   * key. E.g. two prefixes put refSignature at index 4, and every array-like type is then peeled
   * twice.
   */
  public static PhpType doComplete(String arrAccessSignature, Project project, PhpTypeKey key) {
    final int numberOfElementSigns = getNumberOfElementSigns(arrAccessSignature, key);

    final String refSignature = arrAccessSignature.substring(numberOfElementSigns * 2);

    // Array-key signatures are dropped before global resolution, so they contribute no element
    // types.
    final PhpType completedSignature = new PhpType().add(refSignature)
        .filterOut(PhpKeyTypeProvider::isArrayKeySignature)
        .global(project);

    final PhpType result = new PhpType();

    boolean atLeastOnPluralType = false;

    // True only when the index says this incomplete signature may not be omitted and it is signed
    // with one of the PhpTypeSignatureKey values.
    final boolean signatureShouldNotBeOmitted = !PhpIndexImpl.incompleteSignatureCanBeOmitted(refSignature) &&
        Arrays.stream(PhpTypeSignatureKey.values()).anyMatch(s -> s.isSigned(refSignature));
    if (completedSignature.filterUnknown().isEmpty() && signatureShouldNotBeOmitted) {
        // incomplete signature that was intended to be a known signature
        return PhpType.MIXED;
    }

    // Array-like types are peeled numberOfElementSigns times. Every other type contributes mixed,
    // but only a mixed type, or a type starting with '?' under a must-keep signature, counts
    // toward atLeastOnPluralType.
    for (String type : completedSignature.getTypesWithParametrisedParts()) {
        if (PhpType.isPluralType(type) || PhpType.isArray(type)) {
            atLeastOnPluralType = true;
            PhpType partType = new PhpType().add(type);
            for (int i = 0; i < numberOfElementSigns; i++) {
                partType = partType.elementType(key);
            }
            result.add(partType);
        } else {
            if (PhpType.isMixedType(type) || signatureShouldNotBeOmitted && StringUtil.startsWithChar(type, '?')) {
                atLeastOnPluralType = true;
            }
            result.add(PhpType.MIXED);
        }
    }

    // A matching generic instantiation adds its substituted type and returns at once, which
    // bypasses the null check below.
    final PhpType type = tryCompleteTypeFromGenericInstantiation(project, refSignature, numberOfElementSigns);
    if (type != null) {
        result.add(type);
        return result;
    }

    // No array-like or mixed type was found, so null is returned instead of a result made only of
    // mixed entries.
    if (!atLeastOnPluralType) {
      return null;
    }

    return result;
  }

  @Nullable
  private static PhpType tryCompleteTypeFromGenericInstantiation(Project project, String refSignature, int numberOfElementSigns) {
    if (!PhpType.hasParameterizedPart(refSignature)) {
        return null;
    }
    final String rawClassName = PhpType.removeParametrisedType(refSignature);
    if (!PhpTypeSignatureKey.CLASS.isSigned(rawClassName)) {
        return null;
    }
    final String className = PhpTypeSignatureKey.CLASS.unsign(rawClassName);

    final Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(className);
    if (classes.isEmpty()) {
      return null;
    }

    final PhpClass clazz = ContainerUtil.getFirstItem(classes);
    final Method method = clazz.findMethodByName("offsetGet");
    if (method == null) {
        return null;
    }

    final Map<String, String> mapping = PhpClassImpl.createGenericMappingFromInstantiation(clazz, refSignature);

    final PhpType returnType = method.getType();

    return PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(returnType, mapping, numberOfElementSigns - 1);
  }

  /**
   * Counts the leading two-character prefixes whose second character matches key. E.g. a signature
   * with three such prefixes before its base returns 3.
   */
  public static int getNumberOfElementSigns(String arrAccessSignature, final PhpTypeKey key) {
    int numberOfSignatures = 0;
    int indexOfElementSignature = 0;

    while (key.is(arrAccessSignature.charAt(indexOfElementSignature + 1))) {
      indexOfElementSignature += 2;
      ++numberOfSignatures;
    }

    return numberOfSignatures;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String arrAccessSignature, Set<String> visited, final int recursionLevel, final Project project)
  {
    // Uses the array-element key together with the index's array value providers. Other keys reuse
    // the static overload.
    return getBySignature(arrAccessSignature, visited, recursionLevel, project, PhpTypeSignatureKey.ARRAY_ELEMENT, PhpIndexImpl.ARRAY_VALUE_PROVIDERS);
  }

  @NotNull
  public static List<PhpNamedElement> getBySignature(String arrAccessSignature, Set<String> visited, final int recursionLevel, final Project project, final PhpTypeKey key, final Map<String, String> providers)
  {
    final List<PhpNamedElement> elements = new SmartList<>();

    final PhpIndex index = PhpIndex.getInstance(project);
    final int newRecursionLevel = recursionLevel + 1;
    final Collection<? extends PsiElement> bySignature = index.getBySignature(arrAccessSignature, visited, newRecursionLevel);

    for (PsiElement psiElement : bySignature) {
      if (psiElement instanceof PhpTypedElement) {
        PhpType type = ((PhpTypedElement) psiElement).getType();

        type = type.elementType(key);

          Set<String> strings = type.getTypes();

          for (String name : strings) {
              if (PhpType.isUnresolved(name)) {
                  if (key.is(name.charAt(1))) {
                      elements.addAll(index.getTypeMethods(name.substring(2), visited, providers, newRecursionLevel));
                  } else {
                      elements.addAll(index.getBySignature(name));
                  }
              } else {
                  final Collection<PhpClass> classes = index.getClassesByFQN(name);
                  if (!classes.isEmpty()) {
                      elements.addAll(classes);
                  }

                  final Collection<PhpClass> interfaces = index.getInterfacesByFQN(name);
                  if (!interfaces.isEmpty()) {
                      elements.addAll(interfaces);
                  }
              }
          }
      }
    }

    return elements;
  }
}
