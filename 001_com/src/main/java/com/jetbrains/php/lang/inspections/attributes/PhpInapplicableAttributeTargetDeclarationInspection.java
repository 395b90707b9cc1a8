/*
 * Checks that a PHP attribute is placed only on declaration kinds its attribute class allows. It
 * does this by resolving the attribute's class and reading the TARGET_* flags passed to the
 * \Attribute attribute on that class. The declaration kind is mapped to a target constant, and
 * missing targets are reported with the constant the author would have to add. An optional strict
 * mode also reports attributes on promoted constructor parameters unless both the PARAMETER and
 * PROPERTY targets are declared, offering a quick fix that turns the promoted field into a
 * traditional one. The check applies from PHP 8.0.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpReplacePromotedFieldWithTraditionalQuickFix;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionClassConstantArgument;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInapplicableAttributeTargetDeclarationInspection extends PhpInspection {
  /**
   * Bound by name in the options pane, so renaming this field breaks the checkbox binding.
   */
  public boolean myStrictPromotedPropertyCheck = false;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        // The root attributes are the \Attribute attributes on the resolved attribute class.
        List<@NotNull PhpAttribute> rootAttributes = getRootAttributes(attribute);

        PsiElement attributeOwner = attribute.getOwner();
        String inapplicableTargetDeclarationName = getInapplicableDeclarationName(attributeOwner, rootAttributes);
        if (inapplicableTargetDeclarationName != null) {
          // The constant name is built by upper-casing the displayed declaration name, so it names
          // a real target only when that text matches the target suffix.
          String requiredAttribute = "Attribute::TARGET_" + inapplicableTargetDeclarationName.toUpperCase(Locale.ENGLISH);
          holder.registerProblem(attribute, PhpBundle.message("inspection.message.attribute.can.t.be.applied.to.because.it.doest.contains",
                                                                inapplicableTargetDeclarationName,
                                                                requiredAttribute));
        } else if (myStrictPromotedPropertyCheck) {
          // Strict mode is reached only when the first check passed, so at least one of PARAMETER
          // and PROPERTY is declared here.
          if (attributeOwner instanceof Parameter parameter && parameter.isPromotedField()) {
            Collection<@NotNull PhpExpectedFunctionArgument> arguments = collectArguments(rootAttributes);
            // Null means there are no root attributes or a root attribute without arguments, and
            // such cases are not checked.
            if (arguments == null || existsRootDeclaration(arguments, TARGET_ALL)) return;

            boolean targetsParameter = existsRootDeclaration(arguments, TARGET_PARAMETER);
            if (targetsParameter && existsRootDeclaration(arguments, TARGET_PROPERTY)) {
              // both declared, don't do anything
              return;
            }
            // If only PARAMETER is declared, PROPERTY is requested; otherwise PARAMETER is the
            // missing one.
            String requiredAttribute = "Attribute::TARGET_" + (targetsParameter ? "PROPERTY" : "PARAMETER");
            String message = PhpBundle.message("inspection.message.attribute.can.t.be.applied.to.because.it.doest.contains",
                                               PhpBundle.message("promoted.property"),
                                               requiredAttribute);
            holder.problem(attribute, message)
              .fix(new PhpReplacePromotedFieldWithTraditionalQuickFix(parameter))
              .register();
          }
        }
      }
    };
  }

  /**
   * Returns a display name for the declaration kind when it is not allowed, or null when it is
   * allowed or targets cannot be determined.
   */
  public static String getInapplicableDeclarationName(@NotNull PsiElement declaration, Collection<@NotNull PhpAttribute> rootAttributes) {
    Collection<@NotNull PhpExpectedFunctionArgument> arguments = collectArguments(rootAttributes);
    if (arguments == null) return null;
    return getInapplicableDeclarationName(arguments, declaration);
  }

  /**
   * Merges the argument values of all root attributes into one set. Returns null when the list is
   * empty or any root attribute has no arguments, and callers treat null as nothing to check.
   */
  public static @Nullable Collection<@NotNull PhpExpectedFunctionArgument> collectArguments(Collection<@NotNull PhpAttribute> rootAttributes) {
    if (rootAttributes.isEmpty()) return null;

    Collection<@NotNull PhpExpectedFunctionArgument> arguments = new HashSet<>();
    for (PhpAttribute rootAttribute : rootAttributes) {
      List<@NotNull PhpExpectedFunctionArgument> args = rootAttribute.getArgumentsValues();
      if (args.isEmpty()) return null;
      arguments.addAll(args);
    }
    return arguments;
  }

  /**
   * Returns an empty list when the attribute has no class reference or its class carries no
   * \Attribute attribute.
   */
  public static @NotNull List<@NotNull PhpAttribute> getRootAttributes(@NotNull PhpAttribute attribute) {
    ClassReference reference = attribute.getClassReference();
    if (reference == null) return Collections.emptyList();
    return StreamEx.of(reference.multiResolve(false)).map(ResolveResult::getElement)
      .map(PhpInapplicableAttributeTargetDeclarationInspection::remapConstructorToClass)
      .select(PhpClass.class).flatMap(c -> c.getAttributes().stream())
      .filter(attr -> PhpLangUtil.equalsClassNames(attr.getFQN(), "\\Attribute"))
      .collect(Collectors.toList());
  }

  /**
   * A reference resolving to a constructor is mapped to its class, so the class's attributes are
   * still found.
   */
  private static @Nullable PsiElement remapConstructorToClass(PsiElement e) {
    return e instanceof Method && ((Method)e).getMethodType(false) == Method.MethodType.CONSTRUCTOR ? ((Method)e).getContainingClass() : e;
  }

  /**
   * TARGET_ALL allows every kind. Method is tested before Function so a method is matched against
   * TARGET_METHOD first.
   */
  private static @Nls String getInapplicableDeclarationName(Collection<PhpExpectedFunctionArgument> arguments, PsiElement declaration) {
    if (existsRootDeclaration(arguments, TARGET_ALL)) {
      return null;
    }

    if (declaration instanceof PhpClass) {
      return !existsRootDeclaration(arguments, TARGET_CLASS) ? PhpBundle.message("class2") : null;
    }
    if (declaration instanceof Method) {
      return !existsRootDeclaration(arguments, TARGET_METHOD) ? PhpBundle.message("method1") : null;
    }
    if (declaration instanceof Function) {
      return !existsRootDeclaration(arguments, TARGET_FUNCTION) ? PhpBundle.message("function") : null;
    }
    if (declaration instanceof PhpClassConstantsListImpl) {
      return !existsRootDeclaration(arguments, TARGET_CLASS_CONSTANT) ? PhpBundle.message("class.constant1") : null;
    }
    if (declaration instanceof PhpClassFieldsList) {
      return !existsRootDeclaration(arguments, TARGET_PROPERTY) ? PhpBundle.message("property") : null;
    }
    // This must come before the plain Parameter test, because a promoted parameter is also a
    // Parameter. It is accepted when either PROPERTY or PARAMETER is declared.
    if (declaration instanceof Parameter && ((Parameter)declaration).isPromotedField()) {
      return !existsRootDeclaration(arguments, TARGET_PROPERTY) && !existsRootDeclaration(arguments, TARGET_PARAMETER) ? PhpBundle.message("property") : null;
    }
    if (declaration instanceof Parameter) {
      return !existsRootDeclaration(arguments, TARGET_PARAMETER) ? PhpBundle.message("parameter1") : null;
    }
    return null;
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(OptPane.checkbox("myStrictPromotedPropertyCheck",
                                         PhpBundle
                                           .message("label.highlight.target.parameter.attributes.applied.to.promoted.property"))
    );
  }

  private static final String TARGET_ALL = "TARGET_ALL";
  private static final String TARGET_CLASS = "TARGET_CLASS";
  private static final String TARGET_METHOD = "TARGET_METHOD";
  private static final String TARGET_FUNCTION = "TARGET_FUNCTION";
  private static final String TARGET_PROPERTY = "TARGET_PROPERTY";
  private static final String TARGET_PARAMETER = "TARGET_PARAMETER";
  private static final String TARGET_CLASS_CONSTANT = "TARGET_CLASS_CONSTANT";

  /**
   * Only class-constant arguments on \Attribute count, with class and constant names compared by
   * PHP naming rules. For example, Attribute::TARGET_METHOD matches the TARGET_METHOD target.
   */
  public static boolean existsRootDeclaration(Collection<PhpExpectedFunctionArgument> arguments, String aClass) {
    return ContainerUtil.exists(arguments, argument -> (argument instanceof PhpExpectedFunctionClassConstantArgument &&
                                                       PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(((PhpExpectedFunctionClassConstantArgument)argument).getClassFqn()), "\\Attribute") &&
                                                       PhpLangUtil.equalsClassConstantNames(((PhpExpectedFunctionClassConstantArgument)argument).getConstantName(), aClass)));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
