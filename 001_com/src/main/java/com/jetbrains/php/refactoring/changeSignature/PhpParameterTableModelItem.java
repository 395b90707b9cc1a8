/*
 * Wraps a PhpParameterInfo as one row of the PHP change-signature parameter table, exposing its
 * name, type, initializer and flags through the parameter template interface. Edits flow back in
 * through updateParameter, which stores the parsed parameter's type and then calls
 * updateParameterNamePart to copy the name, initializer and flags, while the default value always
 * comes from the row's own default-value code fragment. Preview text is generated by
 * PhpFunctionCodeGenerator from the wrapped info. constructParameter parses that preview back into
 * PSI so defaultValueNeeded can check whether the generated parameter still carries a default.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class PhpParameterTableModelItem extends ParameterTableModelItemBase<PhpParameterInfo> implements PhpParameterTemplate {
  PhpParameterTableModelItem(@NotNull PhpParameterInfo parameter,
                             @NotNull PsiCodeFragment typeCodeFragment,
                             @NotNull PsiCodeFragment defaultValueCodeFragment) {
    super(parameter, typeCodeFragment, defaultValueCodeFragment);
  }


  @Override
  public boolean isEllipsisType() {
    // Always false whatever the wrapped parameter holds; variadic state is reported by isVariadic.
    return false;
  }

  @Override
  public @NotNull String getName() {
    return parameter.getName();
  }

  @Override
  public @NotNull CharSequence getTypeText() {
    return parameter.getTypeText();
  }

  @Override
  public @Nullable CharSequence getInitializer() {
    return parameter.getInitializer();
  }

  @Override
  public boolean isPassByRef() {
    return parameter.isPassByRef();
  }

  @Override
  public boolean isVariadic() {
    return parameter.isVariadic();
  }

  @Override
  public void updateParameter(final @NotNull Parameter newParameter) {
    final String newType = PhpRefactoringUtil.getParameterTypeDeclarationString(newParameter);
    // The declared type string is kept as presentation text and is also resolved against the
    // namespace of the parsed parameter.
    parameter.setType(PhpChangeSignatureDialog.getTypeFromPresentation(newType, newParameter.getNamespaceName()), newType);
    updateParameterNamePart(newParameter);
  }

  public void updateParameterNamePart(final @NotNull Parameter newParameter) {
    parameter.setName(newParameter.getName());
    // Taken from the row's code fragment rather than from newParameter, so the default-value text
    // the user typed is kept across updates.
    parameter.setDefaultValue(getDefaultValue());
    parameter.setInitializer(PhpFunctionCodeGenerator.getInitializer(newParameter));
    parameter.setIsPassByRef(newParameter.isPassByRef());
    parameter.setVariadic(newParameter.isVariadic());
  }

  @Override
  @NotNull
  public String getParameterPreviewText() {
    return PhpFunctionCodeGenerator.generateParameter(parameter);
  }

  public String getParameterNamePartPreviewText() {
    return PhpFunctionCodeGenerator.getParameterNameWithInitializer(parameter, parameter.getName());
  }

  @Override
  public String getDefaultValue() {
    // Trimmed, so a fragment holding only whitespace yields an empty string.
    return defaultValueCodeFragment.getText().trim();
  }

  @Override
  public boolean shouldBeInitialized() {
    final String oldInitializer = parameter.getInitializer();
    // An existing parameter must be initialized only if it already had an initializer; a new
    // parameter always must.
    return StringUtil.isNotEmpty(oldInitializer) || parameter.isNew();
  }

  public String getNewParameter() {
    final StringBuilder builder = new StringBuilder();
    appendToString(builder);
    return builder.toString();
  }

  public void appendToString(StringBuilder builder) {
    builder.append(getParameterPreviewText());
  }

  public boolean defaultValueNeeded(Project project) {
    // New parameters always need a default value, and existing ones without an initializer never
    // do; otherwise the preview is reparsed and a default is needed only when the parsed parameter
    // has none, with a failed parse giving false.
    if (parameter.isNew()) return true;
    if (StringUtil.isEmpty(parameter.getInitializer())) return false;
    Parameter newParameter = constructParameter(project);
    return newParameter != null && newParameter.getDefaultValue() == null;
  }

  public @Nullable Parameter constructParameter(@NotNull Project project) {
    // The function name is a throwaway wrapper so the preview can be parsed as a real parameter
    // declaration.
    final String builder = "function foo(" + getParameterPreviewText() + "){}";
    return PhpPsiElementFactory.createFromText(project, Parameter.class, builder);
  }
}
