/*
 * Checks PHP parameter texts typed for a refactoring by parsing each one into a PSI Parameter
 * inside a synthetic function, and returns a localized ValidationInfo for the first problem found,
 * or null when all pass. validate walks a whole list and keeps a set of seen names plus flags for
 * whether an initializer or a variadic has appeared, so it enforces ordering rules across
 * parameters. validateAndCommit and validateParameter reuse only the per-parameter checks in
 * simpleValidation. validateAndCommit writes each parameter back to its template as soon as it
 * passes, so the templates before a failing one are already updated.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public final class PhpParameterValidator {
  /**
   * Delegates with a null context, so the root namespace is used and no use-list names can
   * collide.
   */
  public static ValidationInfo validate(@NotNull Project project, @NotNull List<? extends PhpParameterTemplate> templates) {
    return validate(project, templates, null);
  }

  @Nullable
  public static ValidationInfo validate(@NotNull Project project, @NotNull List<? extends PhpParameterTemplate> templates,
                                        Function context) {
    // Names captured by the context's use list; a parameter with one of these names is rejected
    // further down.
    Set<String> useListVariables = getUseListNames(context);

    Set<String> parameterNames = new HashSet<>();
    boolean hasInitializers = false;
    boolean isLastParameterVariadic = false;

    // The root namespace "\\" makes constructParameter emit no namespace declaration.
    String namespace = context == null ? "\\" : context.getNamespaceName();
    for (PhpParameterTemplate template : templates) {
      String parameterPreviewText = template.getParameterPreviewText();
      // construct the new parameter, do not apply the changes yet
      final Parameter newParameter = constructParameter(project, parameterPreviewText, namespace);
      // Null comes back for empty text or when parsing yields no Parameter.
      if (newParameter == null) {
        return newValidation("refactoring.parameter.validation", parameterPreviewText);
      }

      String parameterName = newParameter.getName();
      if (PhpLangUtil.isSuperGlobal(parameterName) || PhpLangUtil.isThisReference(parameterName)) {
        return newValidation("refactoring.parameter.reserved.name", parameterName);
      }

      String typeDecl = PhpRefactoringUtil.getParameterTypeDeclarationString(newParameter);
      String initializer = PhpFunctionCodeGenerator.getInitializer(newParameter);
      ValidationInfo validationError = simpleValidation(project, newParameter, parameterPreviewText, typeDecl, initializer,
                                                        template.getDefaultValue());
      if (validationError != null) {
        return validationError;
      }
      // Set.add returns false for a name already seen, so the second "$a" in "$a, $a" is the one
      // reported.
      if (!parameterNames.add(parameterName)) {
        return newValidation("refactoring.parameter.validation.duplicate.parameter", parameterName);
      }
      if (useListVariables.contains(parameterName)) {
        return newValidation("refactoring.parameter.validation.name.collision.with.use.list", parameterPreviewText);
      }

      String defaultValue = StringUtil.notNullize(template.getDefaultValue());
      if (StringUtil.isNotEmpty(initializer)) {
        hasInitializers = true;
        if (StringUtil.isNotEmpty(typeDecl)) {
          // A typed parameter with an initializer passes only if its type is array (optionally
          // nullable), the initializer is null, or the type includes a scalar. For example "Foo $x
          // = 1" fails, while "int $x = 1" and "Foo $x = null" pass.
          if (!isArray(newParameter.getDeclaredType()) && !"null".equalsIgnoreCase(initializer) &&
              !PhpType.intersects(newParameter.getDeclaredType(), PhpType.SCALAR)) {
            return newValidation("refactoring.parameter.validation.initializer.type");
          }
        }
        if (template.isVariadic()) {
          return newValidation("refactoring.parameter.validation.variadic.can.have.default.value");
        }
      }
      else if (hasInitializers && !template.isVariadic()) {
        return newValidation("refactoring.parameter.validation.initializer.last");
      }

      // The flag still holds the previous parameter's state here, so any parameter that follows a
      // variadic fails. It must be checked before it is set below.
      if (isLastParameterVariadic) {
        return newValidation("refactoring.parameter.validation.variadic.last");
      }
      if (template.isVariadic()) {
        isLastParameterVariadic = true;
      }

      // A template that requires initialization needs either a default value of its own or an
      // initializer in the parameter text.
      if (template.shouldBeInitialized() && StringUtil.isEmpty(defaultValue) && StringUtil.isEmpty(initializer)) {
        return newValidation("refactoring.parameter.validation.no.default.value", parameterPreviewText);
      }

      // For a by-reference parameter, the call-site default value has to be a bare variable.
      if (newParameter.isPassByRef() && !canBePassByRef(project, defaultValue)) {
        return newValidation("refactoring.parameter.validation.pass.by.reference");
      }
    }

    return null;
  }

  /**
   * True when the type is array alone or array plus null, i.e. a nullable array; any other union
   * is not treated as an array.
   */
  private static boolean isArray(PhpType type) {
    int typesCount = type.getTypes().size();
    return PhpType.intersects(type, PhpType.ARRAY) && (typesCount == 1 || (typesCount == 2 && PhpType.intersects(PhpType.NULL, type)));
  }

  /**
   * An empty default always passes. Otherwise the first Variable parsed from the text must span
   * the whole trimmed input, so "$x" passes but "$x + 1" fails because the variable covers only
   * "$x".
   */
  private static boolean canBePassByRef(@NotNull Project project, @Nullable String defaultValue) {
    if (StringUtil.isNotEmpty(defaultValue)) {
      assert defaultValue != null;
      Variable variable = PhpPsiElementFactory.createFirstFromText(project, Variable.class, defaultValue);
      return variable != null && defaultValue.trim().equals(variable.getText().trim());
    }
    return true;
  }

  @Nullable
  public static ValidationInfo validateAndCommit(@NotNull Project project, @NotNull List<? extends PhpParameterTemplate> templates,
                                                 @NotNull String namespace) {
    // Only per-parameter checks run here; the duplicate-name, initializer-order and variadic-order
    // rules from validate are not applied.
    for (PhpParameterTemplate template : templates) {
      final Parameter newParameter = constructParameter(project, template.getParameterPreviewText(), namespace);
      // newParameter may be null, and validateParameter reports that as a parse failure.
      ValidationInfo validationError = validateParameter(project, newParameter, template.getParameterPreviewText(), template.getDefaultValue());
      if (validationError != null) {
        return validationError;
      }

      //apply changes
      template.updateParameter(newParameter);
    }

    return null;
  }

  @Nullable
  public static ValidationInfo validateParameter(@NotNull Project project, @Nullable Parameter parameter, String previewText, String defaultValue) {
    if (parameter == null){
      return newValidation("refactoring.parameter.validation", previewText);
    }
    final String typeDecl = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
    final String initializer = PhpFunctionCodeGenerator.getInitializer(parameter);
    ValidationInfo simpleValidationError = simpleValidation(project, parameter, previewText, typeDecl, initializer, defaultValue);
    if (simpleValidationError != null) {
      return simpleValidationError;
    }
    return null;
  }

  @Nullable
  private static ValidationInfo simpleValidation(@NotNull Project project, @NotNull Parameter newParameter, @NotNull String parameterText,
                                                 @NotNull String typeDecl, @NotNull String initializer, @Nullable String defaultValue) {
    // Round-trip check: any input text the parser did not absorb into the parameter makes the two
    // texts differ, so stray tokens are caught.
    if (!newParameter.getText().equals(parameterText)) {
      return newValidation("refactoring.parameter.validation", parameterText);
    }

    String parameterName = newParameter.getName();
    if (!PhpNameUtil.isValidParameterName(parameterName)) {
      return newValidation("validation.invalid.identifier", parameterName);
    }

    // Non-array, non-callable types are validated by parsing them as the return type of a
    // throwaway method. A null type declaration means the parser rejected the type.
    if (StringUtil.isNotEmpty(typeDecl) && !isPrimitiveParameterType(typeDecl)) {
      Method method = PhpPsiElementFactory.createPhpPsiFromText(project, Method.class, "class A {function f(): " + typeDecl + " {}}");
      if (method.getTypeDeclaration() == null) {
        return newValidation("refactoring.parameter.validation.type", typeDecl);
      }
    }

    // The initializer must be exactly one expression, while the default value may be a
    // comma-separated list when the parameter is variadic.
    if (!validateExpression(project, initializer, false)) {
      return newValidation("refactoring.parameter.validation.initializer", initializer);
    }

    if (!validateExpression(project, defaultValue, newParameter.isVariadic())) {
      return newValidation("refactoring.parameter.validation.default.value", defaultValue);
    }

    return null;
  }

  /**
   * The declared type is converted to its fully qualified form first, so "callable" becomes
   * "\\callable" before the comparison.
   */
  private static boolean isPrimitiveParameterType(@NotNull String typeDecl) {
    String typeLocal = PhpLangUtil.toFQN(typeDecl);
    return PhpType.isArray(typeLocal) || "\\callable".equals(typeLocal);
  }

  /**
   * Null or empty text counts as valid. For an expression list, each comma-separated piece must
   * parse on its own.
   */
  private static boolean validateExpression(@NotNull Project project, @Nullable String expression, boolean canBeExpressionList) {
    if (StringUtil.isNotEmpty(expression)) {
      if (!canBeExpressionList) {
        return validateExpressionElement(project, expression);
      }
      else {
        List<String> splitExpression = StringUtil.split(expression, ",");
        return splitExpression.stream().allMatch(e -> validateExpressionElement(project, e));
      }
    }
    return true;
  }

  /**
   * The first PhpExpression parsed must cover the whole trimmed text, so "1 2" fails because only
   * "1" is consumed.
   */
  private static boolean validateExpressionElement(@NotNull Project project, @NotNull String expression) {
    PhpExpression element = PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, expression);
    return element != null && expression.trim().equals(element.getText().trim());
  }

  /**
   * Builds the message from the PhpBundle resources, filling the given arguments into the message
   * text.
   */
  private static ValidationInfo newValidation(@PropertyKey(resourceBundle = "messages.PhpBundle") @NotNull String messagePath,
                                              Object... parameters) {
    return new ValidationInfo(PhpBundle.message(messagePath, parameters));
  }

  /**
   * Wraps the text as "namespace X;function foo(<text>){}" and returns the first Parameter parsed.
   * A leading backslash is stripped, so "\\App" becomes "namespace App;".
   */
  @Nullable
  public static Parameter constructParameter(@NotNull Project project, @NotNull String parameter, @NotNull String namespace) {
    if (StringUtil.isEmpty(parameter)) return null;
    StringBuilder function = new StringBuilder();
    if (!namespace.isEmpty() && !namespace.equals("\\")) {
      function.append("namespace ").append(namespace.startsWith("\\") ? namespace.substring(1) : namespace).append(";");
    }
    function.append("function foo(").append(parameter).append("){}");
    return PhpPsiElementFactory.createFromText(project, Parameter.class, function.toString());
  }

  @NotNull
  public static Set<String> getUseListNames(Function method) {
    PhpUseList list = PsiTreeUtil.findChildOfType(method, PhpUseList.class);
    return list != null ? Arrays.stream(list.getChildren())
                             .filter(e -> e instanceof Variable)
                             .map(e -> ((Variable)e).getName())
                             .collect(Collectors.toSet()) : Collections.emptySet();
  }
}
