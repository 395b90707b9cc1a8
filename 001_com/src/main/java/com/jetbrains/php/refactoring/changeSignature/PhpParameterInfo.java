/*
 * Holds the mutable state of one parameter as edited in the change-signature dialog: its name,
 * type text and resolved type, default value, initializer, and the by-reference and variadic
 * flags. The old index links it to the parameter's position in the original signature, and the
 * short constructors leave every other field at an empty default. Preview text comes from
 * PhpFunctionCodeGenerator, which reads these fields through the PhpParameterTemplate interface.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterInfo implements ParameterInfo, PhpParameterTemplate {
  /**
   * Position in the original parameter list as given by the creator; it stays fixed after
   * construction.
   */
  private final int myOldIndex;
  private String myName = "";
  private String myTypeText = "";
  /**
   * Starts as the empty type so a fresh info has a non-null type until setType is called.
   */
  private PhpType myType = PhpType.EMPTY;
  private String myDefaultValue = "";
  private String myInitializer = "";
  protected boolean myIsPassByRef = false;
  private boolean myIsVariadic = false;

  public PhpParameterInfo(int oldIndex) {
    myOldIndex = oldIndex;
  }

  public PhpParameterInfo(int oldIndex, String name, String typeText, PhpType type, String defaultValue, String initializer, boolean isPassByRef, boolean isVariadic) {
    myOldIndex = oldIndex;
    myName = name;
    myTypeText = typeText;
    myType = type;
    myDefaultValue = defaultValue;
    myInitializer = initializer;
    myIsPassByRef = isPassByRef;
    myIsVariadic = isVariadic;
  }

  public PhpParameterInfo(int oldIndex, String name) {
    myOldIndex = oldIndex;
    myName = name;
  }


  /**
   * Like PhpMethodDescriptor.getParameters, this passes an empty default value and puts the
   * existing default's text in the initializer slot, but a parameter without a default leaves the
   * initializer null here rather than empty.
   */
  public PhpParameterInfo(int oldIndex, @NotNull Parameter parameter) {
    this(oldIndex, parameter.getName(), PhpRefactoringUtil.getParameterTypeDeclarationString(parameter), parameter.getType(), "", getDefaultValueText(parameter), parameter.isPassByRef(), parameter.isVariadic());
  }

  private static String getDefaultValueText(@NotNull Parameter parameter) {
    PsiElement defaultValue = parameter.getDefaultValue();
    return defaultValue != null ? defaultValue.getText() : null;
  }

  @Override
  public @NotNull String getParameterPreviewText() {
    return PhpFunctionCodeGenerator.generateParameter(this);
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public int getOldIndex() {
    return myOldIndex;
  }

  @Override
  public @Nullable String getDefaultValue() {
    return myDefaultValue;
  }

  @Override
  public void updateParameter(Parameter parameter) {
  }

  @Override
  public boolean shouldBeInitialized() {
    return false;
  }

  @Override
  public void setName(String name) {
    myName = name;
  }

  @Override
  public @NotNull String getTypeText() {
    return myTypeText;
  }

  public @NotNull PhpType getType() {
    return myType;
  }

  public boolean isPassByRef() {
    return myIsPassByRef;
  }

  public boolean isVariadic() {
    return myIsVariadic;
  }

  @Override
  public boolean isUseAnySingleVariable() {
    return false;
  }

  @Override
  public void setUseAnySingleVariable(boolean b) {
    // Setting this option always throws, and isUseAnySingleVariable always reports false.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getInitializer() {
    return myInitializer;
  }

  public void setInitializer(String initializer) {
    myInitializer = initializer;
  }

  public void setDefaultValue(String defaultValue) {
    myDefaultValue = defaultValue;
  }

  /**
   * Type and type text are set in one call so the resolved type and the text used for the preview
   * stay in step.
   */
  public void setType(PhpType type, String typeText) {
    myType = type;
    myTypeText = typeText;
  }

  public void setIsPassByRef(boolean isPassByRef) {
    myIsPassByRef = isPassByRef;
  }

  public void setVariadic(boolean variadic) {
    myIsVariadic = variadic;
  }
}
