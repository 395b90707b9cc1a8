/*
 * Folds extract-method parameters: when every use of an input variable inside the extracted
 * fragment goes through the same array access, such as $row['id'], the call passes that access as
 * the argument and the new function takes only that value. foldParametersIfNeeded analyzes the
 * fragment and records each folded parameter with its access expression in a map.
 * generateCallArguments and isParameterSafeToDelete read that map. After the function is created,
 * foldParameterUsagesInBodyIfNeeded repeats the analysis on its body and replaces the matched
 * accesses with the bare parameter variable. Changing the flag through setFoldingSelected empties
 * the map, so the analysis must run again afterwards.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParametersFolder {

  /**
   * Folded parameters mapped to the array access expression from the original fragment that the
   * call passes in their place; parameters absent from the map are passed as plain variables.
   */
  private final Map<PhpExtractMethodParameterInfo, PhpExpression> myParameterToReplacement = new HashMap<>();
  /**
   * Folding is on by default; while it is off, both folding passes return at once and nothing is
   * recorded.
   */
  private boolean myIsFoldingSelected = true;

  void foldParametersIfNeeded(@NotNull PhpExtractMethodCodeFragment fragment,
                              @NotNull Set<PhpPsiElement> inputVariables,
                              @NotNull List<PhpExtractMethodParameterInfo> parameterItems
  ) {
    if (!myIsFoldingSelected) return;

    for (PhpExtractMethodParameterInfo parameterInfo : parameterItems) {
      foldParameter(fragment, inputVariables, parameterInfo);
    }
  }

  private void foldParameter(@NotNull PhpExtractMethodCodeFragment fragment,
                             @NotNull Set<PhpPsiElement> inputVariables,
                             PhpExtractMethodParameterInfo parameterInfo
  ) {
    // A parameter without a source variable has no usages to inspect and stays unfolded.
    PhpPsiElement parameter = parameterInfo.getInputVariable();
    if (parameter == null) {
      return;
    }
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    // The search covers the whole scope holder, but findCommonUsagePattern also receives the
    // fragment and drops references outside it.
    LocalSearchScope searchScope = new LocalSearchScope(scopeHolder);

    ArrayAccessExpression expressionForFolding = findCommonUsagePattern(parameter,
                                                                        inputVariables,
                                                                        searchScope,
                                                                        fragment,
                                                                        scopeHolder);
    if (expressionForFolding == null) {
      return;
    }

    // The parameter is renamed after the folded value, e.g. after $row['id'], avoiding names
    // already declared for the variable.
    String suggestedName = suggestParameterName(parameter, expressionForFolding);
    if (suggestedName != null && suggestedName != parameterInfo.getName()) {
      parameterInfo.setNewName(suggestedName);
    }
    // The type is cleared because the parameter now receives an element of the array rather than
    // the array itself.
    parameterInfo.updateType("");
    myParameterToReplacement.put(parameterInfo, expressionForFolding);
  }

  /**
   * Runs on the created function: for each parameter it recomputes the common pattern over the
   * parameter's use scope, with no fragment filter and the function as control-flow owner, then
   * rewrites each matching access, e.g. $row['id'] becomes $row for a parameter named row.
   * Definitions that are not functions are left alone.
   */
  public void foldParameterUsagesInBodyIfNeeded(@Nullable PsiElement definition, @NotNull Set<PhpPsiElement> inputVariables) {
    if (!myIsFoldingSelected) return;

    if (definition instanceof Function function) {
      Parameter[] parameters = function.getParameters();
      for (Parameter parameter : parameters) {
        ArrayAccessExpression expressionForFolding = findCommonUsagePattern(parameter,
                                                                            inputVariables,
                                                                            parameter.getUseScope(),
                                                                            null,
                                                                            function);
        if (expressionForFolding != null) {
          // One variable element named after the parameter serves as the replacement for every
          // match.
          PsiElement refExpression = PhpPsiElementFactory.createVariable(expressionForFolding.getProject(), parameter.getName(), true);

          // Matches are collected first and replaced afterwards, so the tree is not changed while
          // the reference search is still walking it.
          List<ArrayAccessExpression> expressionsToReplace = new ArrayList<>();

          for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).asIterable()) {
            PsiElement element = reference.getElement();

            // The match may be the access around the reference or an enclosing one below the
            // statement, e.g. $a['x']['y'] around the reference $a when the pattern has two
            // levels.
            ArrayAccessExpression expression = findEquivalentAncestor(element, expressionForFolding);
            if (expression != null) {
              expressionsToReplace.add(expression);
            }
          }
          for (ArrayAccessExpression accessExpression : expressionsToReplace) {
            accessExpression.replace(refExpression);
          }
        }
      }
    }
    else {
      return;
    }
  }

  /**
   * Builds call argument texts in parameter order: folded parameters pass their recorded access
   * text, e.g. "$row['id']"; all others pass "$" plus the parameter name.
   */
  @NotNull
  public List<CharSequence> generateCallArguments(@NotNull List<PhpExtractMethodParameterInfo> parameters) {
    List<CharSequence> list = ContainerUtil.map(parameters, parameter -> {
      PhpExpression expression = myParameterToReplacement.get(parameter);
      if (expression != null) {
        return expression.getText();
      }
      else {
        return "$" + parameter.getName();
      }
    });
    return list;
  }

  /**
   * Any change of the flag discards recorded folds, so isParametersFoldable reports false until
   * foldParametersIfNeeded runs again with folding on.
   */
  public void setFoldingSelected(boolean foldingSelected) {
    myIsFoldingSelected = foldingSelected;
    myParameterToReplacement.clear();
  }

  /**
   * True once the last analysis folded at least one parameter.
   */
  public boolean isParametersFoldable() {
    return !myParameterToReplacement.isEmpty();
  }

  /**
   * A parameter counts as removable only if every reference to its source variable inside the
   * fragment lies within an expression equivalent to another parameter's folded access. References
   * outside the fragment are ignored, and a parameter with no source variable is never removable.
   */
  public boolean isParameterSafeToDelete(@NotNull PhpExtractMethodCodeFragment fragment, @NotNull PhpExtractMethodParameterInfo parameter) {
    PhpPsiElement sourceVariable = parameter.getInputVariable();
    if (sourceVariable == null) {
      return false;
    }
    for (PsiReference reference : ReferencesSearch.search(sourceVariable, new LocalSearchScope(fragment.getScopeHolder())).asIterable()) {
      PsiElement element = reference.getElement();
      if (fragment.contains(element.getTextRange()) &&
          !isUsedInExpressionsForFolding(element, parameter)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Walks from the reference, itself included, up to its enclosing statement, looking for an
   * element equivalent to a recorded replacement other than this parameter's own.
   */
  private boolean isUsedInExpressionsForFolding(@NotNull PsiElement referenceElement,
                                                @NotNull PhpExtractMethodParameterInfo parameter
  ) {
    PhpExpression parameterReplacement = myParameterToReplacement.get(parameter);
    return PhpPsiUtil.getParentByCondition(referenceElement,
                                           false,
                                           element -> isEquivalentToExpressionForFolding(element, parameterReplacement),
                                           Statement.INSTANCEOF) != null;
  }

  /**
   * The parameter's own replacement is excluded by identity; when the parameter has no entry, the
   * lookup gives null and every recorded replacement counts.
   */
  private boolean isEquivalentToExpressionForFolding(PsiElement element, PhpExpression parameterReplacement) {
    return myParameterToReplacement.values().stream().anyMatch(replacement -> replacement != parameterReplacement
                                                                              && PsiEquivalenceUtil.areElementsEquivalent(element, replacement));
  }

  /**
   * Candidate names come from the folded value, or from its position only when the value yields
   * none. The list is copied into a new ArrayList before being made unique against the names of
   * the variable's collected declarations; the first result is returned, or null if none is left.
   */
  private static String suggestParameterName(@NotNull PhpPsiElement parameter, @NotNull ArrayAccessExpression expressionForFolding) {
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(parameter, false, null);
    Set<String> occupiedNames = declarations.stream().map(element -> element.getName()).collect(Collectors.toSet());

    List<String> suggestedNames = PhpNameSuggestionUtil.variableNameByValue(expressionForFolding);
    if (suggestedNames.isEmpty()) {
      suggestedNames = PhpNameSuggestionUtil.variableNameByPlace(expressionForFolding);
    }
    suggestedNames = new ArrayList<>(suggestedNames);
    PhpNameUtil.unique(suggestedNames, occupiedNames);
    return ContainerUtil.getFirstItem(suggestedNames);
  }

  /**
   * Finds the deepest array access that all usages of the parameter share, or null. A write to the
   * variable, any usage that is not an access on it, or a first-level index that reads a non-input
   * variable or may have side effects gives null. Example: with usages $a['x']['y'] and
   * $a['x']['z'], both agree at $a['x'] but not one level further out, so $a['x'] is returned.
   */
  @Nullable
  private static ArrayAccessExpression findCommonUsagePattern(@NotNull PhpPsiElement parameter,
                                                              @NotNull Collection<PhpPsiElement> inputParameters,
                                                              @NotNull SearchScope scope,
                                                              @Nullable PhpExtractMethodCodeFragment fragment,
                                                              @NotNull PhpScopeHolder scopeHolder
  ) {
    // Any write to a same-named variable, inside the fragment when one is given, disables folding,
    // because the folded argument is read only once at the call.
    if (isAccessedForWriting(parameter, scopeHolder, fragment)) return null;

    List<ArrayAccessExpression> arrayAccessExpressions = findArrayAccessUsages(parameter, scope, fragment);

    // Walk outwards through nested array accesses while every usage shares an equivalent access
    ArrayAccessExpression commonPattern = null;
    for (ArrayAccessExpression candidate = ContainerUtil.getFirstItem(arrayAccessExpressions);
         candidate != null;
         candidate = ContainerUtil.getFirstItem(arrayAccessExpressions)) {

      // Only the candidate's index is inspected, because every other usage must be equivalent to
      // it in the check below.
      if (dependsOnLocals(candidate, inputParameters) ||
          PhpSideEffectDetector.canContainSideEffect(candidate.getIndex())) {
        return commonPattern;
      }

      // Each other usage must be equivalent to the candidate or to one of its ancestors within the
      // statement; a mismatch keeps the shallower pattern from the previous round.
      for (int i = 1; i < arrayAccessExpressions.size(); i++) {
        if (findEquivalentAncestor(candidate, arrayAccessExpressions.get(i)) == null) {
          return commonPattern;
        }
      }

      // The candidate passed all checks, so it becomes the pattern and the search tries one level
      // further out.
      commonPattern = candidate;

      List<ArrayAccessExpression> parentArrayAccessExpressions = new SmartList<>();
      for (ArrayAccessExpression expression : arrayAccessExpressions) {
        // Parentheses are skipped, so ($a['x'])['y'] still counts as one level deeper; a usage not
        // directly inside another array access stops the search at the current level.
        ArrayAccessExpression parentAccess =
          ObjectUtils.tryCast(getParentSkipParentheses(expression), ArrayAccessExpression.class);
        if (parentAccess == null) {
          return commonPattern;
        }
        parentArrayAccessExpressions.add(parentAccess);
      }
      arrayAccessExpressions = parentArrayAccessExpressions;
    }

    return commonPattern;
  }

  /**
   * For each reference to the parameter in scope, skipping those outside the fragment when one is
   * given, collects the nearest enclosing array access. If any reference has none, or its nearest
   * access has a different base, as in $b[$a], the result is empty and no folding happens.
   */
  @NotNull
  private static List<ArrayAccessExpression> findArrayAccessUsages(@NotNull PhpPsiElement parameter,
                                                                   @NotNull SearchScope scope,
                                                                   @Nullable PhpExtractMethodCodeFragment fragment
  ) {
    List<ArrayAccessExpression> usages = new ArrayList<>();
    for (PsiReference reference : ReferencesSearch.search(parameter, scope).asIterable()) {
      PsiElement element = reference.getElement();

      if (fragment != null && !fragment.contains(element.getTextRange())) {
        continue;
      }
      ArrayAccessExpression expression = PhpPsiUtil.getParentOfClass(element, ArrayAccessExpression.class);
      if (expression == null) {
        return Collections.emptyList();
      }

      if (!isArrayAccessToParameter(parameter, expression)) {
        return Collections.emptyList();
      }

      usages.add(expression);
    }
    return usages;
  }

  /**
   * Scans the scope holder's control flow for an access to a variable with the parameter's name
   * that is not a read. Matching is by name only, and accesses outside the fragment are skipped
   * when a fragment is given.
   */
  private static boolean isAccessedForWriting(@NotNull PhpPsiElement parameter,
                                              @NotNull PhpScopeHolder scopeHolder,
                                              @Nullable PhpExtractMethodCodeFragment fragment
  ) {
    Ref<Boolean> hasWriteAccessRef = new Ref<>(false);
    PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpPsiElement expression = instruction.getAnchor();
        if (!(expression instanceof VariableImpl)) return true;

        if (fragment != null && !fragment.contains(expression.getTextRange())) return true;

        if (!Objects.equals(expression.getName(), parameter.getName())) return true;

        // An access whose kind is a read is ignored; any other kind counts as a write.
        if (PhpWorkaroundUtil.getArrayAccess(instruction).isRead()) return true;

        hasWriteAccessRef.set(true);
        // Returning false stops the flow processing at the first write found.
        return false;
      }
    });
    return hasWriteAccessRef.get();
  }

  /**
   * Returns the element itself or its nearest ancestor that is equivalent to the expression,
   * searching no further than the enclosing statement; null if there is none.
   */
  @Nullable
  private static ArrayAccessExpression findEquivalentAncestor(@NotNull PsiElement element,
                                                              @NotNull ArrayAccessExpression expressionToFind
  ) {
    return (ArrayAccessExpression)PhpPsiUtil.getParentByCondition(element,
                                                                  false,
                                                                  psiElement -> PsiEquivalenceUtil.areElementsEquivalent(expressionToFind,
                                                                                                                         psiElement),
                                                                  Statement.INSTANCEOF);
  }

  /**
   * Nearest ancestor that is not a parenthesized expression, searched no further than the
   * enclosing statement.
   */
  @Nullable
  public static PsiElement getParentSkipParentheses(@NotNull PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element,
                                           psiElement -> !(psiElement instanceof ParenthesizedExpression),
                                           Statement.INSTANCEOF);
  }

  /**
   * True when the base of the access is a plain variable with the parameter's name, e.g. $a['x']
   * for $a; any other kind of base fails.
   */
  private static boolean isArrayAccessToParameter(@NotNull PhpPsiElement parameter, @NotNull ArrayAccessExpression expression) {
    VariableImpl value = ObjectUtils.tryCast(expression.getValue(), VariableImpl.class);
    //noinspection SSBasedInspection
    return value != null && value.getName().equals(parameter.getName());
  }

  /**
   * Reports whether the index reads any variable whose name is not among the input parameters,
   * e.g. $a[$i] when $i is not an input. The visitor recurses through all children of the index
   * value; an access without an index value, like $a[], counts as independent.
   */
  private static boolean dependsOnLocals(@NotNull ArrayAccessExpression expression, @NotNull Collection<PhpPsiElement> inputParameters) {
    Set<String> inputVariables = inputParameters.stream()
      .map(NavigationItem::getName)
      .collect(Collectors.toSet());
    Ref<Boolean> localVarsUsed = new Ref<>(false);
    ArrayIndex index = expression.getIndex();
    if (index != null && index.getValue() != null) {
      index.getValue().accept(new PhpElementVisitor() {

        @Override
        public void visitElement(@NotNull PsiElement element) {
          super.visitElement(element);
          element.acceptChildren(this);
        }

        @Override
        public void visitPhpVariable(Variable variable) {
          // The first unknown name is enough, so the children of that variable are not visited.
          if (!inputVariables.contains(variable.getName())) {
            localVarsUsed.set(true);
            return;
          }
          super.visitPhpVariable(variable);
        }
      });

      return localVarsUsed.get();
    }
    return false;
  }
}
