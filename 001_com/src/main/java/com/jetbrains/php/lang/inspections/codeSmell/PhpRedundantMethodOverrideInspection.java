/*
 * Reports a non-static, non-final, non-abstract, non-constructor class method whose whole body
 * only forwards its own parameters to parent:: under the same name, and offers to delete it. The
 * method must also share its access level, attributes, parameter attributes and default values
 * with each super method visited. The visitor runs cheap checks first, then the body shape check,
 * then walks super methods through PhpClassHierarchyUtils. The private helpers are pure
 * comparisons over PSI and feed only that walk's result.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocSignatureIsNotCompleteInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpRedundantMethodOverrideInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        final PhpClass clazz = method.getContainingClass();
        // Traits and interfaces are skipped, as are methods that sit outside any class.
        if (clazz == null || clazz.isTrait() || clazz.isInterface()) {
          return;
        }

        if (method.isStatic() || method.isFinal() || method.isAbstract()) {
          return;
        }

        if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
          return;
        }

        // Only a doc comment holding just @inheritDoc, or one the signature quick fix deems empty,
        // lets the check continue.
        final PhpDocComment comment = method.getDocComment();
        if (comment != null &&
            !(PhpDocUtil.hasOnlyTagWithName(comment, "@inheritDoc") ||
              PhpDocSignatureIsNotCompleteInspection.RemovePhpDocSignatureTagsQuickFix.isEmptyPhpDoc(comment))) {
          // method has meaningful PhpDoc
          return;
        }

        if (!bodyConsistsOnlyOfParentCallWithSameArguments(method)) {
          return;
        }

        // The name identifier is the anchor the problem is highlighted on, so a method without one
        // cannot be reported.
        if (method.getNameIdentifier() == null) {
          return;
        }

        // The flag records that the walk reached at least one super method; the report needs both
        // this flag and the combined result of the lambda.
        Ref<Boolean> hasSuperMethod = Ref.create(false);
        boolean sameAccessAndAttributes = PhpClassHierarchyUtils.processSuperMethods(method, (superMethodCandidate, s1, s2) -> {
          hasSuperMethod.set(true);
          Method superMethod = (Method)superMethodCandidate;
          // A super method of type PhpDocMethod, declared in PhpDoc rather than in code, makes the
          // lambda return false, so no report is made.
          if (superMethod instanceof PhpDocMethod) {
            return false;
          }
          // Access levels must match exactly, e.g. a public override of a protected parent method
          // widens visibility and is kept.
          if (superMethod.getAccess().getLevel() != method.getAccess().getLevel()) {
            return false;
          }

          if (!checkEqualAttributes(method.getAttributes(), superMethod.getAttributes())) {
            return false;
          }

          if (!checkEqualParameterAttributes(method, superMethod)) {
            return false;
          }

          if (!checkEqualDefaultValues(method, superMethod)) {
            return false;
          }

          return true;
        });

        // The delete fix is given the doc comment element type when a comment exists, so an
        // @inheritDoc block is handled together with the method.
        if (sameAccessAndAttributes && hasSuperMethod.get()) {
          holder
            .problem(method.getNameIdentifier(), PhpBundle.message("inspection.message.redundant.method.override"))
            .fix(new PhpDeleteElementQuickFix(method, PhpBundle.message("delete.redundant.method.override"),
                                              comment != null ? PhpDocStubElementTypes.DOC_COMMENT : null))
            .register();
        }
      }
    };
  }

  /**
   * Reads the super method's default value matchers from the index. The list may hold several
   * maps, and each map, keyed by parameter name, must accept this method's default.
   */
  private static boolean checkEqualDefaultValues(@NotNull Method method, @NotNull Method superMethod) {
    final @NotNull List<Map<String, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher>> matchersList =
      PhpParametersDefaultValueMatchersIndex.getParameterDefaultValuesMatchers(superMethod);
    final Parameter[] parameters = method.getParameters();
    final Project project = method.getProject();

    for (Parameter parameter : parameters) {
      final PsiElement defaultValue = parameter.getDefaultValue();
      // With no matchers at all, any default on the override counts as a difference, while a
      // parameter without a default passes.
      if (matchersList.isEmpty() && defaultValue != null) {
        return false;
      }
      for (Map<String, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> matchers : matchersList) {
        final PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher matcher = matchers.get(parameter.getName());
        // A missing matcher with a default present fails, and a present matcher is asked even
        // about a null default; e.g. $x = 1 against a parent matcher for $x = 2 returns false.
        if ((matcher == null && defaultValue != null) ||
            (matcher != null && !matcher.matches(defaultValue))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Requires the body to hold exactly one statement: return parent::name(...) or an expression
   * statement parent::name(...). For function f($a, $b), parent::f($a, $b); or return
   * parent::f($a, $b); passes, while parent::f($b, $a), parent::f($a) or extra statements fail.
   */
  private static boolean bodyConsistsOnlyOfParentCallWithSameArguments(final Method method) {
    final PsiElement groupStatement = PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF);
    final PsiElement e = ContainerUtil.getOnlyItem(PhpPsiUtil.getChildren(groupStatement, Statement.INSTANCEOF));
    if (e == null) return false;

    // For a return the call is its argument; otherwise it is the first child of the statement, the
    // expression of an expression statement.
    final PsiElement statement = (e instanceof PhpReturn) ? ((PhpReturn)e).getArgument() : e.getFirstChild();

    final MethodReference methodReference = ObjectUtils.tryCast(statement, MethodReference.class);
    if (methodReference == null) return false;

    final PhpExpression classReference = methodReference.getClassReference();
    // parent is compared case-insensitively, so PARENT::f() also qualifies, while self:: or a
    // named class does not.
    if (classReference == null || !"parent".equalsIgnoreCase(classReference.getName())) return false;

    // PHP method names are case-insensitive, so a method F forwarding to parent::f still matches.
    if (!method.getName().equalsIgnoreCase(methodReference.getName())) return false; // consider case sensitivity

    final List<Parameter> parameters = Arrays.asList(method.getParameters());
    final List<PsiElement> arguments = Arrays.asList(methodReference.getParameters());
    if (parameters.size() != arguments.size()) return false;

    // Pairs parameters and arguments by position. Each argument must be a plain variable with the
    // same text as the parameter, e.g. $a for $a. A named argument must also use that parameter's
    // name, so f(b: $a) fails for parameter $a.
    for (Pair<Parameter, PsiElement> paramArg : ContainerUtil.zip(parameters, arguments)) {
      final PsiElement nameIdentifier = paramArg.getFirst().getNameIdentifier();
      final PsiElement argument = paramArg.getSecond();
      if (nameIdentifier != null && argument instanceof Variable && nameIdentifier.getText().equals(argument.getText())) {
        final PsiElement namedArgumentPart = ParameterListImpl.getNameIdentifier(argument);
        if (namedArgumentPart != null && !paramArg.getFirst().getName().equals(namedArgumentPart.getText())) {
          return false;
        }
      }
      else return false;
    }

    return true;
  }

  /**
   * Compares parameter attributes position by position; differing parameter counts already count
   * as a difference before any attribute is read.
   */
  private static boolean checkEqualParameterAttributes(final Method method, final Method superMethod) {
    final Parameter[] parameters = method.getParameters();
    final Parameter[] superParameters = superMethod.getParameters();
    if (parameters.length != superParameters.length) {
      return false;
    }
    for (int i = 0; i < parameters.length; i++) {
      if (!checkEqualAttributes(parameters[i].getAttributes(), superParameters[i].getAttributes())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks matching in both directions, so each attribute on either side needs an equal one on the
   * other, regardless of order; two empty collections compare equal.
   */
  private static boolean checkEqualAttributes(Collection<PhpAttribute> attributes, Collection<PhpAttribute> superAttributes) {
    for (PhpAttribute attribute : attributes) {
      if (!ContainerUtil.exists(superAttributes, (a) -> equalAttributes(attribute, a))) {
        return false;
      }
    }
    for (PhpAttribute superAttribute : superAttributes) {
      if (!ContainerUtil.exists(attributes, (a) -> equalAttributes(superAttribute, a))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Attributes match when PhpLangUtil finds their fully qualified class names equal and every
   * argument of the first is contained in the second's argument list.
   */
  private static boolean equalAttributes(final PhpAttribute attribute, PhpAttribute superAttribute) {
    if (PhpLangUtil.equalsClassNames(attribute.getFQN(), superAttribute.getFQN())) {
      return ContainerUtil.all(attribute.getArguments(), superAttribute.getArguments()::contains);
    }
    return false;
  }
}
