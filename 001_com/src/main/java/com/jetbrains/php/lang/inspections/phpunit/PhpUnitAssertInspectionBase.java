/*
 * Flags PHPUnit assert calls whose optional arguments could be replaced by a specialized assert
 * method. buildVisitor first checks that some indexed Assert class declares every name from
 * getSpecializedAssertMethodNames. It then visits method references whose assert type the subclass
 * accepts, that sit inside test classes and that Assert implements. declareProblemType filters by
 * argument count and finds which candidates from possibleNonDefaultParameters hold non-default
 * values at getParameterIndex. It then builds a message naming the positions the call reaches and
 * attaches a fix chosen from the non-default ones.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitAssertEqualsWithDeltaQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitDropOptionalParametersQuickFix;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDivisionByZeroInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitAssertInspectionBase extends PhpInspection {

  /**
   * Compared with the argument's literal text, so a depth of 5 counts as non-default while 10
   * counts as default.
   */
  private static final String DEFAULT_MAX_DEPTH = "10";
  private static final String PHPUNIT_ASSERT_FQN = "\\PHPUnit\\Framework\\Assert";
  /**
   * Cache key under which PhpIndex keeps the library lookup of the Assert class.
   */
  @NotNull
  private static final Key<CachedValue<Collection<PhpClass>>> KEY = Key.create("php.phpunit.assert");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // When no Assert class declares every specialized name, the empty visitor reports nothing at
    // all.
    if (!existAllSpecializedAssertEqualsMethods(holder.getProject())) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        AssertType assertType = AssertType.getAssertType(reference);
        if (assertType != null && isSupportedAssertType(assertType) && PhpUnitAssertUtil.isInsideTestClass(reference) &&
            PhpUnitAssertUtil.isImplementedInPhpUnitAssertClass(reference)) {
          declareProblemType(reference, holder, assertType);
        }
      }
    };
  }

  /**
   * Returns true as soon as one Assert class has every name in the set among its valid own
   * methods; names spread over several classes do not add up. With an empty set, as the assertTrue
   * subclass gives, the first own method seen already meets the count.
   */
  private boolean existAllSpecializedAssertEqualsMethods(@NotNull Project project) {
    Collection<PhpClass> phpUnitAssertClasses = PhpIndex.getInstance(project).getLibClassesCached(PHPUNIT_ASSERT_FQN, KEY);
    for (PhpClass phpUnitAssertClass : phpUnitAssertClasses) {
      Set<String> curAssertEqualsMethodNames = new HashSet<>();
      for (Method method : phpUnitAssertClass.getOwnMethods()) {
        String methodName = method.getName();
        if (method.isValid() && getSpecializedAssertMethodNames().contains(methodName)) {
          curAssertEqualsMethodNames.add(methodName);
        }
        if (curAssertEqualsMethodNames.size() == getSpecializedAssertMethodNames().size()) {
          return true;
        }
      }
    }
    return false;
  }


  protected abstract boolean isSupportedAssertType(@NotNull AssertType assertType);

  protected abstract Collection<String> getSpecializedAssertMethodNames();

  protected void declareProblemType(@NotNull MethodReference methodReference, @NotNull ProblemsHolder holder,
                                    @NotNull AssertType assertType) {
    final PsiElement[] parameters = methodReference.getParameters();
    if (!suitableNumberOfParameters(parameters)) {
      return;
    }
    // LinkedHashSet keeps candidate order, so the single element read by getAssertEqualsQuickFix
    // is well defined. A candidate whose index lies past the last argument never counts as
    // non-default.
    Set<AssertParameter> nonDefaultParameters = possibleNonDefaultParameters()
      .filter(p -> isNonDefaultParameter(parameters, p))
      .collect(Collectors.toCollection(LinkedHashSet::new));
    // Lists every candidate whose position the call reaches, default or not; with four arguments
    // in the equality layout, only the candidate at index 3 is named.
    String descriptionParameters = possibleNonDefaultParameters()
      .filter(p -> getParameterIndex(p) < parameters.length)
      .map(p -> "$" + p.getParameterName())
      .collect(Collectors.joining(", "));

    final String description = getMessage(parameters, descriptionParameters);

    // The warning sits on the method name token, and a reference without one gets no report.
    final PsiElement identifier = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.IDENTIFIER);
    if (identifier == null) return;
    holder.registerProblem(identifier, description,
                           LocalQuickFix.notNullElements(getAssertEqualsQuickFix(nonDefaultParameters, assertType)));
  }

  /**
   * Reports on the name node's element instead of an identifier child, and does nothing when the
   * reference has no name node.
   */
  protected void registerProblem(@NotNull ProblemsHolder holder,
                                 @NotNull MethodReference methodReference,
                                 final @InspectionMessage String message,
                                 final @NotNull LocalQuickFix @NotNull ... fixes) {
    ASTNode nameNode = methodReference.getNameNode();
    PsiElement nameIdentifier = nameNode != null ? nameNode.getPsi() : null;
    if (nameIdentifier != null) {
      holder.registerProblem(nameIdentifier, message, fixes);
    }
  }

  protected @NotNull @InspectionMessage String getMessage(PsiElement[] parameters, String descriptionParameters) {
    if (StringUtil.isEmpty(descriptionParameters)) {
      return PhpBundle.message("inspection.phpunit.asserts.assertEquals.parameters.empty");
    }
    // More than four arguments picks the plural wording and four picks the single one, whatever
    // the number of names listed.
    return parameters.length > 4 ?
           PhpBundle.message("inspection.phpunit.asserts.assertEquals.parameters.many", descriptionParameters) :
           PhpBundle.message("inspection.phpunit.asserts.assertEquals.parameters.single", descriptionParameters);
  }

  protected boolean suitableNumberOfParameters(PsiElement[] parameters) {
    // only calls passing optional arguments after the first three are checked
    return parameters.length > 3 && parameters.length <= 7;
  }

  protected @NotNull Stream<AssertParameter> possibleNonDefaultParameters() {
    return Stream.empty();
  }

  private boolean isNonDefaultParameter(PsiElement[] parameters, AssertParameter assertParameter) {
    // A call shorter than the index leaves the parameter at its default.
    final int index = getParameterIndex(assertParameter);
    return parameters.length > index && nonDefaultParameter(assertParameter, parameters[index]);
  }

  protected int getParameterIndex(AssertParameter assertParameter) {
    return assertParameter.ordinal() + 3; // assertX($expected, $actual, ...)
  }

  private static boolean nonDefaultParameter(AssertParameter assertParameter, PsiElement item) {
    return switch (assertParameter) {
      // Flags are non-default only when true, a delta whenever it is not zero.
      case CANONICALIZE, IGNORE_CASE -> PhpLangUtil.isTrue(item);
      case DELTA -> !PhpDivisionByZeroInspection.isZero(item);
      case MAX_DEPTH -> !StringUtil.equals(DEFAULT_MAX_DEPTH, PhpPsiUtil.getLiteralText(item));
    };
  }

  protected @Nullable LocalQuickFix getAssertEqualsQuickFix(@NotNull Set<AssertParameter> nonDefaultParametersSet,
                                                            @NotNull AssertType assertType) {
    // With every optional argument at its default, the offered fix drops them.
    if (nonDefaultParametersSet.isEmpty()) {
      return new PhpUnitDropOptionalParametersQuickFix(assertType.toString());
    }
    if (nonDefaultParametersSet.size() == 1) {
      // A single non-default parameter maps to a method named by the assert type plus that
      // parameter's suffix. Delta gets its own fix, and max depth gets none.
      return switch (ContainerUtil.getFirstItem(nonDefaultParametersSet)) {
        case DELTA -> new PhpUnitAssertEqualsWithDeltaQuickFix(assertType);
        case CANONICALIZE -> new PhpUnitReplaceAssertMethodReferenceQuickFix(
          assertType + AssertParameter.CANONICALIZE.getMethodNameSuffix(), 3);
        case IGNORE_CASE -> new PhpUnitReplaceAssertMethodReferenceQuickFix(
          assertType + AssertParameter.IGNORE_CASE.getMethodNameSuffix(), 3);
        case MAX_DEPTH -> null;
      };
    }
    // With two or more non-default parameters no fix is built, and notNullElements then registers
    // the problem without one.
    return null;
  }
}
