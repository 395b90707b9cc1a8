/*
 * Models one selected PHP expression as the piece of code to extract into a new function or
 * method. The expression's text range is captured at construction, so the offsets stay fixed even
 * if the tree later changes. generateCodeText builds the new body, and suggestMethodNames proposes
 * getter-style names, made unique against names already declared in the enclosing class or scope.
 * restoreFragment finds the expression at the stored offsets in a given file and wraps it in a new
 * fragment. The by-reference output flag is mutable state and only affects text generated after it
 * is set.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodExpressionCodeFragment extends PhpExtractMethodCodeFragment {
  private final PhpExpression myExpression;
  /**
   * Defaults to false; when true, the result leaves through a by-reference parameter, so no return
   * statement is generated.
   */
  private boolean myPassOutputByRefParam;
  private final TextRange myRange;

  public PhpExtractMethodExpressionCodeFragment(@NotNull PsiFile file,
                                                @NotNull PhpScopeHolder scopeHolder,
                                                @NotNull PhpExpression expression) {
    super(file, scopeHolder);
    myExpression = expression;
    myRange = myExpression.getTextRange();
  }

  @Override
  public int getStartOffset() {
    return myRange.getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return myRange.getEndOffset();
  }

  public void setPassOutputByRefParam(boolean passOutputByRefParam) {
    myPassOutputByRefParam = passOutputByRefParam;
  }

  @Override
  public @NotNull String generateCodeText() {
    // For example, `$a + $b` becomes just `$a + $b;` because the value is written out through the
    // parameter.
    if (myPassOutputByRefParam) {
      return extractText() + ";";
    }
    // A void expression has no value to return, so `$obj->run()` yields `$obj->run();`, while any
    // other type yields `return $obj->run();`.
    if (PhpType.VOID.equals(myExpression.getGlobalType())) {
      return extractText() + ";";
    }
    return "return " + extractText() + ";";
  }

  @Override
  public @NotNull PsiElement getStartStatement() {
    return myExpression;
  }

  @Override
  public @NotNull PsiElement getEndStatement() {
    return myExpression;
  }

  @Override
  public @NotNull Collection<String> suggestMethodNames() {
    Project project = myExpression.getProject();
    // Copied into a mutable list because PhpNameUtil.unique's result is ignored and this same list
    // is returned, so uniqueness is applied in place; the occupied set is case-insensitive,
    // matching PHP function and method names.
    List<String> names = new ArrayList<>(getMethodNames(project, myExpression));
    PhpNameUtil.unique(names, CollectionFactory.createCaseInsensitiveStringSet(getOccupiedNames()));
    return names;
  }

  /**
   * A method inside a class clashes with that class's own methods. A function checks the functions
   * declared in the nearest scope above it. Anything else checks functions declared in its own
   * scope.
   */
  private @NotNull Set<String> getOccupiedNames() {
    PhpScopeHolder scopeHolder = getScopeHolder();
    if (scopeHolder instanceof Method method) {
      PhpClass clazz = method.getContainingClass();
      if (clazz != null) {
        return Arrays.stream(clazz.getOwnMethods()).map(PhpNamedElement::getName).collect(Collectors.toSet());
      }
    }
    if (scopeHolder instanceof Function) {
      // The search starts above the function itself and yields null if a class is reached first,
      // in which case the function's own scope is used at the last line.
      PhpScopeHolder parent = PsiTreeUtil.getParentOfType(scopeHolder, PhpScopeHolder.class, true, PhpClass.class);
      if (parent != null) {
        return getFunctionNamesInScope(parent);
      }
    }
    return getFunctionNamesInScope(scopeHolder);
  }

  @Override
  public @NotNull TextRange getTextRange() {
    return myRange;
  }

  public @Nullable PsiElement getPlace() {
    return null;
  }

  public @NotNull String render() {
    return PhpIntroduceBaseHandler.getTrimmedText(myExpression);
  }

  public boolean isValid() {
    return true;
  }

  /**
   * Walks the scope's control flow and records the name of each function declaration met;
   * returning true keeps the walk going, and a null scope gives an empty set.
   */
  private static @NotNull Set<String> getFunctionNamesInScope(@Nullable PhpScopeHolder scopeHolder) {
    if (scopeHolder == null) return Collections.emptySet();
    Set<String> functionNames = new HashSet<>();

    PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
        functionNames.add(instruction.getFunctionDeclaration().getName());
        return true;
      }
    });

    return functionNames;
  }

  /**
   * Candidates come from the expression's value, its type when it is typed, and its place. Each is
   * normalised through a temporary field declaration, duplicates are dropped, and the result
   * becomes a getter name, with an "is" prefix for boolean expressions.
   */
  public static @NotNull List<String> getMethodNames(Project project, PhpPsiElement expression) {
    final List<String> nameList = new SmartList<>();
    nameList.addAll(PhpNameSuggestionUtil.variableNameByValue(expression));

    if (expression instanceof PhpTypedElement typedElement) {
      nameList.addAll(PhpNameSuggestionUtil.variableNameByType(typedElement, project, true));
    }

    nameList.addAll(PhpNameSuggestionUtil.variableNameByPlace(expression));
    boolean isBoolean = expression instanceof PhpTypedElement && ((PhpTypedElement)expression).getType().isBoolean();
    return nameList.stream()
      .map(fieldName -> createField(project, fieldName))
      .map(field -> field.getName())
      .distinct()
      .map(fieldName -> convertFieldNameToGetterName(fieldName, isBoolean))
      .collect(Collectors.toList());
  }

  /**
   * Builds a throwaway public field declaration with the candidate name and returns its first
   * Field child, so the name the parser assigns to the field replaces the raw candidate.
   */
  private static Field createField(Project project, String fieldName) {
    return (Field)PhpPsiUtil.getChildByCondition(
      PhpPsiElementFactory.createClassField(project, PhpModifier.PUBLIC_FINAL_DYNAMIC, false, fieldName, "", null),
      Field.INSTANCEOF);
  }

  /**
   * Needs an expression spanning exactly the stored offsets and an enclosing scope holder, else
   * null; the new fragment starts with the by-reference flag false.
   */
  @Override
  public @Nullable PhpExtractMethodExpressionCodeFragment restoreFragment(@NotNull PsiFile file) {
    PhpExpression expression =
      PsiTreeUtil.findElementOfClassAtRange(file, getStartOffset(), getEndOffset(), PhpExpression.class);
    if (expression == null) return null;
    PhpScopeHolder scopeHolder = (PhpScopeHolder)PhpPsiUtil.getParentByCondition(expression, PhpScopeHolder.INSTANCE_OF);
    if (scopeHolder == null) return null;
    return new PhpExtractMethodExpressionCodeFragment(file, scopeHolder, expression);
  }

  /**
   * An existing prefix is stripped first so it is not doubled: "count" gives "getCount", "getName"
   * stays "getName", and for a boolean "valid" gives "isValid".
   */
  private static @NotNull String convertFieldNameToGetterName(String fieldName, boolean isBoolean) {
    fieldName = StringUtil.trimStart(fieldName, isBoolean ? "is" : "get");
    return (isBoolean ? "is" : "get") + StringUtil.capitalize(fieldName);
  }
}
