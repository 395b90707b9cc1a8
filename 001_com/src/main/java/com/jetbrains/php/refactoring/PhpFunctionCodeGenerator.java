/*
 * Builds PHP function source text (a declaration, an implementation with a body, a call, or a
 * multi-line preview) from either a PSI Function or a PhpFunctionTemplate. Each generate overload
 * appends the same parts in order: prefix (visibility, static, "function"), name, a parenthesised
 * parameter list, an optional ": type" part, and, for templates only, a body chosen by the
 * subclass. The three separator fields decide how the list is laid out, and subclasses override
 * the prefix, parameter or body hooks to change the output shape. The shared PREVIEW, DECLARATION
 * and CALL instances keep no per-call state, so one instance serves every call.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFunctionCodeGenerator {
  /**
   * Preview lays out one parameter per indented line, so two parameters give "(\n   A,\n   B\n)".
   */
  public static final PhpFunctionCodeGenerator PREVIEW = new PhpFunctionPreviewGenerator("\n   ", "\n", "\n   ");

  /**
   * Declaration output has no line breaks and a space after each comma, as in "function foo(int
   * $a, $b);".
   */
  public static final PhpFunctionCodeGenerator DECLARATION = new PhpFunctionDeclarationGenerator();

  /**
   * Uses the all-empty-separator constructor, so a template call comes out as "foo($a,$b);" with
   * no space after commas.
   */
  public static final PhpFunctionCodeGenerator CALL = new PhpFunctionCallGenerator();

  /**
   * Written right after "(" and before the first parameter, even when the list is empty.
   */
  private final String myStartBoundedSeparator;

  /**
   * Written just before ")", after any trailing comma.
   */
  private final String myEndBoundedSeparator;

  /**
   * Written after each comma between parameters, but not after a trailing comma.
   */
  private final String myParameterSeparator;

  private PhpFunctionCodeGenerator(@NotNull String startBoundedSeparator,
                                   @NotNull String endBoundedSeparator,
                                   @NotNull String parameterSeparator) {
    myStartBoundedSeparator = startBoundedSeparator;
    myEndBoundedSeparator = endBoundedSeparator;
    myParameterSeparator = parameterSeparator;
  }

  private PhpFunctionCodeGenerator() {
    this("", "", "");
  }

  /**
   * Wraps the loose arguments in an anonymous template with no visibility, no static and an empty
   * body, then builds the text through generate(PhpFunctionTemplate).
   */
  public String generate(@NotNull final String name,
                         @NotNull final List<? extends PhpParameterTemplate> parameters,
                         @NotNull final String returnType,
                         boolean useTrailingCommaInParametersList) {
    // The anonymous template reads the captured arguments, so its output stays fixed for the life
    // of this call.
    final PhpFunctionTemplate template = new PhpFunctionTemplate() {
      @Override
      @NotNull
      public String getName() {
        return name;
      }

      @Override
      @NotNull
      public List getParameters() {
        return parameters;
      }

      @Override
      public PhpModifier.Access getVisibility() {
        // Null visibility makes appendFunctionPrefix emit no access keyword.
        return null;
      }

      @Override
      public boolean isDeclareStatic() {
        return false;
      }

      @Override
      public boolean useTrailingCommaInParametersList() {
        return useTrailingCommaInParametersList;
      }

      @NotNull
      @Override
      public String getFunctionBody() {
        return "";
      }

      @NotNull
      @Override
      public String getReturnType() {
        return returnType;
      }
    };
    return generate(template);
  }

  /**
   * Unlike the template overload, this one never calls appendFunctionBody, so no subclass adds ";"
   * or braces here.
   */
  public String generate(@NotNull Function function, @Nullable String returnTypeText) {
    StringBuilder sb = new StringBuilder();
    appendFunctionPrefix(sb, function);
    sb.append(function.getName());
    sb.append("(");
    generateParameterList(sb, function);
    sb.append(")");
    // A null or empty returnTypeText adds nothing, so the result ends at ")".
    appendReturnTypePart(sb, returnTypeText);
    return sb.toString();
  }

  @NlsSafe
  public String generate(@NotNull Function function) {
    PsiElement typeHint = function.getTypeDeclaration();

    // A function with no declared return type goes through the null path and gets no ": type"
    // suffix.
    return typeHint != null ? generate(function, typeHint.getText()) : generate(function, null);
  }

  public String generate(@NotNull PhpFunctionTemplate template) {
    StringBuilder sb = new StringBuilder();
    appendFunctionPrefix(sb, template);
    sb.append(template.getName());
    sb.append("(");
    generateParameterList(sb, template);
    sb.append(")");
    appendReturnTypePart(sb, template.getReturnType());
    // The body goes last, after the return type, so "function f(): int;" keeps its semicolon at
    // the end.
    appendFunctionBody(sb, template);
    return sb.toString();
  }

  /**
   * Both null and empty text are skipped; otherwise ": " plus the text is appended, as in ": int".
   */
  protected void appendReturnTypePart(StringBuilder sb, String returnTypeText) {
    if (StringUtil.isNotEmpty(returnTypeText)) {
      sb.append(": ").append(returnTypeText);
    }
  }

  private void generateParameterList(@NotNull StringBuilder sb, @NotNull Function function) {
    Parameter[] params = getParameters(function);

    sb.append(myStartBoundedSeparator);
    int nParams = params.length;
    for (int i = 0; i < nParams; i++) {
      Parameter param = params[i];
      if (i > 0) {
        sb.append(",");
        sb.append(myParameterSeparator);
      }
      appendParameter(sb, param);
    }
    // A trailing comma is copied only when the list is non-empty and the source function both has
    // one and its language level supports it.
    if (params.length > 0 && useTrailingCommaInParametersList(function)) {
      sb.append(",");
    }
    sb.append(myEndBoundedSeparator);
  }

  @NotNull
  protected Parameter[] getParameters(@NotNull Function function) {
    return function.getParameters();
  }

  private void generateParameterList(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate<? extends PhpParameterTemplate> template) {
    List<? extends PhpParameterTemplate> params = template.getParameters();

    sb.append(myStartBoundedSeparator);
    int nParams = params.size();
    for (int i = 0; i < nParams; i++) {
      PhpParameterTemplate param = params.get(i);
      if (i > 0) {
        sb.append(",");
        sb.append(myParameterSeparator);
      }
      appendParameter(sb, param);
    }
    // For templates the flag comes straight from the template, with no language-level check.
    if (!params.isEmpty() && template.useTrailingCommaInParametersList()) {
      sb.append(",");
    }
    sb.append(myEndBoundedSeparator);
  }

  /**
   * Static helper that always writes the full form (type, by-ref and variadic markers,
   * initializer), whichever generator is in use.
   */
  public static String generateParameter(@NotNull PhpParameterTemplate param) {
    StringBuilder result = new StringBuilder();
    appendParameter(result, param, param.getName());
    return result.toString();
  }

  public static String generateParameter(@NotNull PhpParameterTemplate param, @NotNull CharSequence newName) {
    StringBuilder result = new StringBuilder();
    appendParameter(result, param, newName);
    return result.toString();
  }

  /**
   * The type text is followed by one space only when it is non-empty, so an untyped parameter
   * starts directly with "&", "..." or "$".
   */
  private static void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate param, @NotNull CharSequence paramName) {
    CharSequence type = param.getTypeText();
    if (!StringUtil.isEmpty(type)) {
      sb.append(type);
      sb.append(" ");
    }
    sb.append(getParameterNameWithInitializer(param, paramName));
  }

  /**
   * Markers come in a fixed order: "&" first, then "...", then "$" and the name. A by-ref variadic
   * "xs" gives "&...$xs", and "x" with initializer "1" gives "$x = 1".
   */
  public static String getParameterNameWithInitializer(@NotNull PhpParameterTemplate param, @NotNull CharSequence paramName) {
    StringBuilder result = new StringBuilder();
    if (param.isPassByRef()) {
      result.append("&");
    }
    if (param.isVariadic()) {
      result.append("...");
    }
    appendParameterName(result, paramName);

    CharSequence initializer = param.getInitializer();
    if (!StringUtil.isEmpty(initializer)) {
      result.append(" = ");
      result.append(initializer);
    }
    return result.toString();
  }

  /**
   * The caller passes the name without "$", and this adds it.
   */
  private static void appendParameterName(@NotNull StringBuilder sb, @NotNull CharSequence paramName) {
    sb.append("$");
    sb.append(paramName);
  }

  private static void appendParameterName(@NotNull StringBuilder sb, @NotNull Parameter param) {
    sb.append("$");
    sb.append(param.getName());
  }

  @NotNull
  public static String getInitializer(@NotNull Parameter parameter) {
    // Returns the raw default-value text, or "" when the parameter has none.
    PsiElement dv = parameter.getDefaultValue();

    return dv == null ? "" : dv.getText();
  }

  protected void appendFunctionPrefix(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
    PhpModifier.Access access = template.getVisibility();

    if (access != null) {
      // The enum constant's string form is lower-cased to match PHP keyword spelling.
      sb.append(StringUtil.toLowerCase(access.toString()));
      sb.append(" ");
    }
    if (template.isDeclareStatic()) {
      sb.append("static ");
    }
    sb.append("function ");
  }

  protected void appendFunctionPrefix(@NotNull StringBuilder sb, @NotNull Function function) {
    // Only methods can carry visibility or static; a plain Function gets just "function ".
    if (function instanceof Method) {
      Method method = (Method)function;
      PhpModifier.Access access = method.getAccess();

      // Access must be non-null and also pass the explicit-public check before it is written.
      if (shouldAddVisibility(method) && access != null) {
        sb.append(StringUtil.toLowerCase(access.toString()));
        sb.append(" ");
      }
      if (method.isStatic()) {
        sb.append("static ");
      }
    }
    sb.append("function ");
  }

  // Public visibility is only emitted when the method declares it explicitly.
  protected static boolean shouldAddVisibility(@NotNull Method method) {
    if (method.getAccess().isPublic()) {
      // Looks for the modifier list among the method's direct children; without one, a public
      // method gets no keyword.
      PhpModifierList modifierList = (PhpModifierList) PhpPsiUtil.getChildByCondition(method, PhpModifierList.INSTANCEOF);
      PsiElement publicModifierElement =
        modifierList == null ? null : getFirstChildMatchedText(modifierList, PhpModifier.Access.PUBLIC.toString());

      return publicModifierElement != null;
    }
    return true;
  }

  @Nullable
  public static PsiElement getFirstChildMatchedText(@NotNull PsiElement container, @NotNull String textToBeMatched) {
    PsiElement child = container.getFirstChild();

    while (child != null) {
      if (child.getText().equalsIgnoreCase(textToBeMatched)) {
        return child;
      }
      child = child.getNextSibling();
    }
    return null;
  }

  protected void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate parameter) {
    appendParameter(sb, parameter, parameter.getName());
  }

  protected void appendParameter(@NotNull StringBuilder sb, @NotNull Parameter parameter) {
    CharSequence type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
    if (!StringUtil.isEmpty(type)) {
      sb.append(type);
      sb.append(" ");
    }
    // Wraps the PSI parameter in a PhpParameterInfo with index -1 so it shares the by-ref,
    // variadic and initializer formatting used for templates.
    sb.append(getParameterNameWithInitializer(new PhpParameterInfo(-1, parameter), parameter.getName()));
  }

  /**
   * Subclasses decide what follows the signature in template output: ";", a braced body, or
   * nothing.
   */
  protected abstract void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template);

  public static boolean useTrailingCommaInParametersList(@NotNull Function function) {
    // Finds the parameter list as a direct child of the function; without one there is no trailing
    // comma.
    ParameterListImpl parameterList = (ParameterListImpl)PhpPsiUtil.getChildByCondition(function, ParameterListImpl.class::isInstance);

    return parameterList != null && useTrailingCommaInParametersList(parameterList);
  }

  public static boolean useTrailingCommaInParametersList(@NotNull ParameterListImpl parameterList) {
    // Both conditions must hold: the project's language level supports trailing commas in
    // parameter lists, and the list really has one.
    return PhpLanguageFeature.TRAILING_COMMA_IN_PARAMETER_LIST.isSupported(parameterList.getProject()) && parameterList.hasTrailingComma();
  }

  public static boolean useTrailingCommaInArgsList(@NotNull ParameterListImpl parameterList) {
    // Uses the function-call trailing-comma feature rather than the parameter-list one, although
    // it checks the same list's hasTrailingComma.
    return PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL.isSupported(parameterList.getProject()) && parameterList.hasTrailingComma();
  }

  /**
   * Produces call text: no prefix, bare "$name" arguments with no types or defaults, and ";" after
   * template output.
   */
  public static class PhpFunctionCallGenerator extends PhpFunctionCodeGenerator {
    @Override
    protected void appendFunctionPrefix(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
    }

    @Override
    protected void appendFunctionPrefix(@NotNull StringBuilder sb, @NotNull Function template) {
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      sb.append(";");
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate parameter) {
      appendParameterName(sb, parameter.getName());
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder sb, @NotNull Parameter parameter) {
      appendParameterName(sb, parameter);
    }
  }

  public static class PhpFunctionDeclarationGenerator extends PhpFunctionCodeGenerator {
    /**
     * A single space after each comma gives "int $a, $b" on one line.
     */
    protected PhpFunctionDeclarationGenerator() {
      super("", "", " ");
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      sb.append(";");
    }
  }

  /**
   * Uses the all-empty separators, and wraps the template's body text in braces, each brace on its
   * own line.
   */
  public static class PhpFunctionImplementationGenerator extends PhpFunctionCodeGenerator {
    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      sb.append("{\n");
      sb.append(template.getFunctionBody());
      sb.append("\n}");
    }
  }

  public static class PhpFunctionPreviewGenerator extends PhpFunctionCodeGenerator {
    protected PhpFunctionPreviewGenerator(@NotNull String startBoundedSeparator,
                                          @NotNull String endBoundedSeparator,
                                          @NotNull String parameterSeparator) {
      super(startBoundedSeparator, endBoundedSeparator, parameterSeparator);
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate parameter) {
      // Template parameters print their ready-made preview text. PSI Function parameters still go
      // through the base type-and-name form.
      sb.append(parameter.getParameterPreviewText());
    }
  }
}
