/*
 * Static helpers over the PHP PSI tree: they detect by-reference assignments, classify array
 * writes and unsets for control-flow access instructions, and find the array, key and value of a
 * foreach by walking siblings. They also map a call argument, positional or named, to a parameter
 * of the resolved function or functions, and read generic array doc types and their type
 * arguments. The parameter lookup runs as a chain: find the enclosing argument list, compute the
 * argument index, resolve the target through getFunctionReferenceToResolve, then pick the
 * parameter, falling back to a trailing variadic one. Every doc type helper starts from a
 * phpDocAttributeList child and yields null, false or empty without one.
 */
package com.jetbrains.php;

import com.google.common.collect.Sets;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpWorkaroundUtil {
  private PhpWorkaroundUtil() {}

  /**
   * True when the assignment has an opBIT_AND child, as in $a = &$b; failing that, it checks
   * whether the opASGN token's own text contains '&', which covers a token that carries the
   * ampersand itself.
   */
  public static boolean isAssignByReference(@NotNull AssignmentExpression assignmentExpression) {
    PsiElement opBitAnd = PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.opBIT_AND);
    if (opBitAnd == null) {
      PsiElement opAssgn = PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.opASGN);
      if (opAssgn != null) {
        return opAssgn.getText().contains("&");
      }
      return false;
    }

    return true;
  }


  /**
   * Only a Variable that is the getValue_2 of its parent array access can be reported as non-read,
   * and it is classified by the outermost enclosing array access: e.g. $a in $a['x']['y'] = 1
   * gives WRITE_ACCESS. Every other anchor gives READ_ACCESS.
   */
  public static PhpAccessInstruction.Access getArrayAccess(@NotNull PhpAccessVariableInstruction instruction) {
    PhpPsiElement anchor = instruction.getAnchor();
    if (anchor instanceof Variable) {
      PsiElement anchorParent = anchor.getParent();
      if (anchorParent instanceof ArrayAccessExpression arrayExpression && ((ArrayAccessExpression)anchorParent).getValue_2() == anchor) {
        ArrayAccessExpression outerArray = PhpPsiUtil.getOuterParentOfType(arrayExpression, ArrayAccessExpression.class);
        PhpAccessInstruction.Access outerArrayAccess = PhpCodeInsightUtil.getAccess(outerArray);
        // Unset is tested before the access kind, so unset($a['k']) yields UNSET_ACCESS whatever
        // getAccess reports.
        if (outerArray.getParent() instanceof PhpUnset) {
          return PhpAccessInstruction.Access.UNSET_ACCESS;
        }
        if (!outerArrayAccess.isRead()) {
          return PhpAccessInstruction.Access.WRITE_ACCESS;
        }
      }
    }

    return PhpAccessInstruction.Access.READ_ACCESS;
  }

  /**
   * True when the nearest preceding sibling, skipping whitespace, is an '&' token, as in &$x.
   */
  public static boolean isReadReference(@NotNull PsiElement anchor) {
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true), PhpTokenTypes.opBIT_AND);
  }

  /**
   * findNextPhpPsiElement starts at the first child itself and skips leaf tokens, so the first
   * composite PHP child is taken as the iterated array.
   */
  @Nullable
  public static PhpPsiElement getForeachArray(@NotNull ForeachStatement foreachStatement) {
    return findNextPhpPsiElement(foreachStatement.getFirstChild());
  }


  /**
   * In foreach ($arr as $k => $v) the two PHP siblings after the array are $k and $v, so $k is
   * returned. For foreach ($arr as $v) nothing follows $v and the result is null. A key or value
   * that is not a Variable also gives null.
   */
  @Nullable
  public static Variable getForeachKey(@NotNull ForeachStatement foreachStatement) {
    PhpPsiElement array = getForeachArray(foreachStatement);
    if (array != null) {
      final PhpPsiElement keyElement = getNextPsiSibling(array);
      final PhpPsiElement afterKey = keyElement != null ? getNextPsiSibling(keyElement) : null;
      if (afterKey instanceof Variable && keyElement instanceof Variable) {
        return (Variable) keyElement;
      }
    }
    return null;
  }

  /**
   * Scans the children backwards from the last and returns the last PhpReference, with or without
   * a key. Children that are not PhpReference are passed over, and null is returned if there is
   * none.
   */
  @Nullable
  public static PhpReference getForeachValue(@NotNull ForeachStatement foreachStatement) {
    PsiElement lastChild = foreachStatement.getLastChild();
    while (lastChild != null) {
      if (lastChild instanceof PhpReference) {
        return (PhpReference) lastChild;
      }
      lastChild = lastChild.getPrevSibling();
    }
    return null;
  }

  @Nullable
  public static PhpPsiElement getNextPsiSibling(@NotNull PhpPsiElement psiElement) {
    return findNextPhpPsiElement(psiElement.getNextSibling());
  }

  // Skips leaf tokens, doc comments and HTML; stops at the first composite element that is not a PHP element.
  @Nullable
  public static PhpPsiElement findNextPhpPsiElement(@Nullable PsiElement element) {
    PsiElement currElement = element;

    while (true) {
      if (currElement == null) {
        return null;
      }
      else if (currElement.getNode() instanceof CompositeElement) {
        // A composite node that is not a PHP element ends the search with null instead of being
        // skipped.
        if (!(currElement instanceof PhpPsiElement phpPsiElement)) {
          return null;
        }

        // Doc comments and HTML blocks are PHP elements too, but they are stepped over so they
        // never count as the next element.
        if (phpPsiElement instanceof PhpDocComment || PhpPsiUtil.isOfType(phpPsiElement, PhpElementTypes.HTML)) {
          currElement = currElement.getNextSibling();
        }
        else {
          return phpPsiElement;
        }
      }
      else {
        currElement = currElement.getNextSibling();
      }
    }
  }

  /**
   * Expression code fragments are excluded even though the second check alone would only require a
   * PhpFile.
   */
  public static boolean isIntentionAvailable(@NotNull PsiElement element) {
    return !(element.getContainingFile() instanceof PhpExpressionCodeFragment) &&
           element.getContainingFile() instanceof PhpFile;
  }

  /**
   * Climbs to the nearest ParameterList without crossing a Statement, takes the argument index,
   * then tries each resolved function in turn: parameters[index] if it exists, else a variadic
   * last parameter. E.g. index 3 against f($a, ...$rest) returns $rest. A candidate with neither
   * is skipped and the next is tried; null if none match.
   */
  @Nullable
  public static Parameter getFunctionParameter(@NotNull PsiElement position) {
    ParameterList parameterList = PhpPsiUtil.getParentByCondition(position, false, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
    if (parameterList != null) {
      final PsiElement parent = parameterList.getParent();
      int index = getArgumentIndex(position, parameterList);
      if (index != -1) {
        Collection<Function> elements = resolveTargetFunctions(parent);
        for (Function element : elements) {
          Parameter[] funcParameters = element.getParameters();
          if (index < funcParameters.length) {
            return funcParameters[index];
          }

          if (funcParameters.length > 0) {
            final Parameter lastParameter = funcParameters[funcParameters.length - 1];

            if (lastParameter.isVariadic()) {
              return lastParameter;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Handles a FunctionReference, a NewExpression or an attribute through their reference; any
   * other element or null gives an empty collection.
   */
  @NotNull
  public static Collection<Function> resolveTargetFunctions(@Nullable PsiElement element) {
    return resolveTargetFunctions(getFunctionReferenceToResolve(element));
  }

  /**
   * Targets of resolveGlobal(true) that are not Function are dropped.
   */
  @NotNull
  public static List<Function> resolveTargetFunctions(@Nullable PhpReference ref) {
    List<Function> list = ref != null ?
                          ContainerUtil.filterIsInstance(ref.resolveGlobal(true), Function.class) : Collections.emptyList();
    return list;
  }

  @Nullable
  public static PhpReference getFunctionReferenceToResolve(@Nullable PsiElement element) {
    if (element instanceof FunctionReference) {
      return (FunctionReference)element;
    }

    if (element instanceof NewExpression) {
      return ((NewExpression)element).getClassReference();
    }
    else if (element instanceof PhpAttribute) {
      return ((PhpAttribute)element).getClassReference();
    }

    return null;
  }

  /**
   * isAncestor is non-strict, so a position equal to the argument itself matches. E.g. a position
   * inside g($b) in f($a, g($b)) gives 1. The result is -1 when the list is null or the position
   * lies in no argument.
   */
  public static int getArgumentIndex(@NotNull PsiElement position, @Nullable ParameterList parameterList) {
    int index = -1;
    if (parameterList != null) {
      PsiElement[] refParameters = parameterList.getParameters();
      for (int i = 0, refParametersLength = refParameters.length; i < refParametersLength; i++) {
        PsiElement parameter = refParameters[i];
        if (PsiTreeUtil.isAncestor(parameter, position, false)) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * For a named argument, each function the enclosing call resolves to is mapped by name, and the
   * index is used only if all candidates agree on one non-negative value. E.g. a name at index 1
   * in one candidate and 2 in another gives two distinct values and falls back. Positional
   * arguments and failed lookups fall back to getParameterIndex.
   */
  public static int resolveMappedParameterIndex(@Nullable final PsiElement argument) {
    if (argument == null) return -1;

    final PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
    if (nameIdentifier != null) {
      final ParameterListOwner parameterListOwner = PhpPsiUtil.getParentOfClass(argument, ParameterListOwner.class);
      if (parameterListOwner != null) {
        // distinct() collapses equal indexes, so candidates that agree count as one.
        final int[] indexes = PhpAnnotatorVisitor.resolveFunctions(parameterListOwner).stream()
          .mapToInt(f -> getMappedParameterIndex(nameIdentifier, f)).distinct().toArray();
        if (indexes.length == 1 && indexes[0] >= 0) {
          return indexes[0];
        }
      }
    }

    return PhpCodeInsightUtil.getParameterIndex(argument);
  }

  /**
   * Maps the argument against each function the enclosing call resolves to. Results are collected
   * into a set, so a parameter found through several lookups appears once, and candidates with no
   * match are dropped. With no ParameterListOwner the result is empty.
   */
  public static Collection<Parameter> multiResolveMappedParameters(@Nullable final PsiElement argument) {
        final ParameterListOwner parameterListOwner = PhpPsiUtil.getParentOfClass(argument, ParameterListOwner.class);
    if (parameterListOwner == null) {
      return Collections.emptySet();
    }

    return PhpAnnotatorVisitor.resolveFunctions(parameterListOwner).stream()
      .map(f -> resolveArgument(argument, parameterListOwner, f))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());
  }

    /**
     * A positional argument found in the owner's argument list takes the parameter at its index
     * clamped to the last one: e.g. the fifth argument against two parameters gets the second.
     * Otherwise the parameter is looked up by name, with null when the index is out of range.
     */
    @Nullable
    private static Parameter resolveArgument(@NotNull PsiElement argument,
                                             ParameterListOwner parameterListOwner,
                                             Function function) {
        final PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
        final Parameter[] parameters = function.getParameters();

        final PsiElement[] arguments = parameterListOwner.getParameters();
        final int positionalIndex = ArrayUtil.indexOf(arguments, argument);

        if (nameIdentifier == null && positionalIndex >= 0) {
            return parameters.length > 0 ? parameters[Math.min(parameters.length - 1, positionalIndex)] : null;
        }

        final int index = getMappedParameterIndex(nameIdentifier, function);

        return index >= 0 && index < parameters.length ? parameters[index] : null;
    }

  /**
   * Matches the name identifier's text against the resolved function's parameters; -1 when there
   * is no function.
   */
  private static int getMappedParameterIndex(final @Nullable PsiElement nameIdentifier, final Function resolvedFunction) {
    if (resolvedFunction != null) {
      final String name = nameIdentifier.getText();
      final List<Parameter> parameters = Arrays.asList(resolvedFunction.getParameters());
      return resolveMappedParameterIndex(name, parameters);
    }
    return -1;
  }

  /**
   * Returns the first parameter whose name matches under PhpLangUtil.equalsParameterNames. An
   * unmatched name maps to a trailing variadic parameter, e.g. index 2 when there are three
   * parameters; otherwise the result is -1, and an empty list always gives -1.
   */
  public static int resolveMappedParameterIndex(final String argumentName, List<Parameter> parameters) {
    final int i = ContainerUtil.indexOf(parameters, parameter -> PhpLangUtil.equalsParameterNames(parameter.getName(),
                                                                                                          argumentName));
    if (i >= 0) {
      return i;
    }

      final Parameter lastParameter = ContainerUtil.getLastItem(parameters);
      if (lastParameter != null && lastParameter.isVariadic()) {
          return parameters.size() - 1;
      }

      return -1;
  }

  /**
   * These lowercase names count as generic arrays but are kept apart so isSpecialArray can tell
   * them from the plain ones.
   */
  private static final Set<String> SPECIAL_GENERIC_ARRAYS_NAMES = Set.of("non-empty-array", "non-empty-list");
  /**
   * Sets.union is a view over both sets, giving five names in total.
   */
  private static final Collection<String> GENERIC_ARRAYS_NAMES =
    Sets.union(Set.of("array", "list", "iterable"), SPECIAL_GENERIC_ARRAYS_NAMES);

  public static Collection<String> getGenericArraysNames() {
    return GENERIC_ARRAYS_NAMES;
  }

  public static boolean isGenericArray(@NotNull PhpDocType docType) {
    return isGenericArray(docType, docType.getName());
  }

  /**
   * Without an attribute list child the answer is false, even for the name "array"; the name match
   * is case-insensitive.
   */
  public static boolean isGenericArray(@NotNull PsiElement element, @Nullable String name) {
    String res = getGenericDocTypeName(element, name);
    return res != null && getGenericArraysNames().contains(res);
  }

  /**
   * The match is case-insensitive, and a null name becomes empty, which gives false.
   */
  public static boolean isSpecialArray(@Nullable String name) {
    String typeName = StringUtil.toLowerCase(StringUtil.notNullize(name));
    return SPECIAL_GENERIC_ARRAYS_NAMES.contains(typeName);
  }

  @Nullable
  public static String getGenericDocTypeName(@NotNull PhpDocType docType) {
    return getGenericDocTypeName(docType, docType.getName());
  }

  /**
   * The lowercased name, with null becoming an empty string, is returned only when the element has
   * an attribute list child; otherwise the result is null whatever the name.
   */
  @Nullable
  public static String getGenericDocTypeName(@NotNull PsiElement element, @Nullable String name) {
    PsiElement attributes = PhpPsiUtil.getChildOfType(element, PhpDocElementTypes.phpDocAttributeList);
    return attributes != null ? StringUtil.toLowerCase(StringUtil.notNullize(name)) : null;
  }

    /**
     * Iteration starts at the separator from getTypesSeparatorElement and keeps only PhpDocType
     * elements. For array<int, string> it starts at the comma and yields only string; for
     * array<string> it starts at the opening bracket and yields string.
     */
    @NotNull
    public static JBIterable<PhpDocType> valueDocTypes(@NotNull PsiElement docType) {
        return valueDocTypes(docType, PhpDocTokenTypes.DOC_LAB, PhpDocTokenTypes.DOC_RAB, PhpDocTokenTypes.DOC_COMMA)
                .filter(PhpDocType.class);
    }

  /**
   * Works with any bracket and comma token types the caller passes; yields nothing when no
   * separator is found.
   */
  @NotNull
  public static JBIterable<? extends PsiElement> valueDocTypes(@NotNull PsiElement docType, IElementType lBrace, IElementType rBrace, IElementType comma) {
    @Nullable PsiElement elementToFindCommentsAfter = getTypesSeparatorElement(docType, lBrace, rBrace, comma);
    if (elementToFindCommentsAfter == null) return JBIterable.empty();
    return SyntaxTraverser.psiApi().siblings(elementToFindCommentsAfter);
  }

  public static @Nullable PsiElement getTypesSeparatorElement(@NotNull PsiElement docType) {
    return getTypesSeparatorElement(docType, PhpDocTokenTypes.DOC_LAB, PhpDocTokenTypes.DOC_RAB, PhpDocTokenTypes.DOC_COMMA);
  }

  /**
   * The attribute list must start with lBrace and end with rBrace. Trailing elements for which
   * isIgnoredElementInMultilineDocType is true are skipped first, so a multiline doc type still
   * matches. The result is the first comma child, otherwise the opening bracket, and null if
   * either bracket is missing.
   */
  public static @Nullable PsiElement getTypesSeparatorElement(@NotNull PsiElement docType, IElementType lBrace, IElementType rBrace, IElementType comma) {
    PsiElement attributes = PhpPsiUtil.getChildOfType(docType, PhpDocElementTypes.phpDocAttributeList);
    if (attributes == null) return null;

    PsiElement attributesFirstChild = attributes.getFirstChild();
    PsiElement lastChild = attributes.getLastChild();
    while (PhpDocArrayShapeProvider.isIgnoredElementInMultilineDocType(lastChild)) {
      lastChild = lastChild.getPrevSibling();
    }
    if (PhpPsiUtil.isOfType(attributesFirstChild, lBrace) && PhpPsiUtil.isOfType(lastChild, rBrace)) {
      return ObjectUtils.notNull(PhpPsiUtil.getChildOfType(attributes, comma), attributesFirstChild);
    }
    return null;
  }
}
