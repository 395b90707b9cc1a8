/*
 * Models one parameter of a PHP method being extracted, keeping the original name, type and
 * initializer next to editable new values and a cached preview text built by
 * PhpFunctionCodeGenerator from the new values. Edits arrive as a parsed Parameter through
 * updateParameter, as raw text through setParameterText, or as a type through updateType.
 * setIsReturnByRefMode reparses the current preview text through a throwaway function declaration
 * and feeds the result back through updateParameter. Pass-by-reference is worked out from the
 * fixed ParameterType together with the return-by-ref mode and the stored flag.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class PhpExtractMethodParameterInfo implements PhpParameterTemplate {

  /**
   * Fixed at construction; it decides whether isEnabled can be false and how isPassByRef combines
   * the stored flag and the mode.
   */
  private final ParameterType myParameterType;
  private final CharSequence myName;
  private final CharSequence myTypeText;

  /**
   * The new values start equal to the originals, and nameWasChanged, typeWasChanged and
   * initializerWasChanged compare each pair.
   */
  private CharSequence myNewTypeText;
  private CharSequence myNewName;
  private final CharSequence myInitializer;
  private CharSequence myNewInitializer;
  /**
   * Cached preview; updateType and updateParameter rebuild it from the new values, and
   * setParameterText overwrites it with trimmed text.
   */
  private String myParameterText;
  private boolean myPassByRef;
  private boolean myIsReturnByRefMode;
  @Nullable
  private PhpPsiElement myInputVariable;

  public enum ParameterType {
    RETURN_BY_REF_OR_VALUE,
    RETURN_BY_REF,
    NOT_FOR_RETURN
  }

  PhpExtractMethodParameterInfo(@NotNull final ParameterType parameterType,
                                @NotNull final CharSequence type,
                                @NotNull final CharSequence name,
                                final boolean isPassByRef,
                                @Nullable PhpPsiElement inputVariable) {
    myIsReturnByRefMode = false;
    myParameterType = parameterType;
    myName = name;
    myTypeText = type;
    myNewTypeText = type;
    myNewName = name;
    myInitializer = ""; // no initializer
    myNewInitializer = myInitializer;
    myPassByRef = isPassByRef;
    // Built only after name, type, initializer and pass-by-ref are assigned, because the generator
    // is handed this object.
    myParameterText = buildParameterText();
    myInputVariable = inputVariable;
  }

  @TestOnly
  public PhpExtractMethodParameterInfo(@NotNull final ParameterType parameterType,
                                       @NotNull final CharSequence type,
                                       @NotNull final CharSequence name,
                                       @NotNull final CharSequence newName,
                                       @NotNull final CharSequence initializer,
                                       final boolean passByRef) {
    myIsReturnByRefMode = false;
    myParameterType = parameterType;
    myName = name;
    myTypeText = type;
    myNewTypeText = type;
    myNewName = newName;
    myInitializer = initializer;
    myNewInitializer = initializer;
    myPassByRef = passByRef;
    // This constructor leaves myInputVariable null.
    myParameterText = buildParameterText();
  }

  private String buildParameterText() {
    return PhpFunctionCodeGenerator.generateParameter(this, myNewName);
  }

  public CharSequence getNewName() {
    return myNewName;
  }

  @NotNull
  @Override
  public CharSequence getTypeText() {
    return myNewTypeText;
  }

  @NotNull
  @Override
  public CharSequence getInitializer() {
    return myNewInitializer;
  }

  @NotNull
  @Override
  public CharSequence getName() {
    return myName;
  }

  public boolean isEnabled(final boolean enableBySpecialSettings) {
    // A RETURN_BY_REF parameter is enabled only when the flag is true; every other type is enabled
    // whatever the flag.
    return enableBySpecialSettings || myParameterType != ParameterType.RETURN_BY_REF;
  }

  @Override
  public boolean isPassByRef() {
    // NOT_FOR_RETURN uses the stored flag and RETURN_BY_REF is always by reference;
    // RETURN_BY_REF_OR_VALUE is by reference when return-by-ref mode is on or the stored flag is
    // set, e.g. mode off and flag false gives false.
    return myParameterType == ParameterType.NOT_FOR_RETURN ? myPassByRef :
           (myParameterType != ParameterType.RETURN_BY_REF_OR_VALUE || myIsReturnByRefMode || myPassByRef);
  }

  @Override
  public boolean isVariadic() {
    // not implemented
    return false;
  }

  public void setParameterText(@NotNull String parameterText) {
    // Trimmed so that constructParameter later parses it without surrounding whitespace.
    myParameterText = parameterText.trim();
  }

  public void updateType(CharSequence typeText) {
    myNewTypeText = typeText;
    myParameterText = buildParameterText();
  }

  public void setNewName(CharSequence name) {
    myNewName = name;
  }

  /**
   * StringUtil.equals compares character content, so equal text held in different CharSequence
   * types still counts as unchanged.
   */
  public boolean nameWasChanged() {
    return !StringUtil.equals(myNewName, myName);
  }

  public boolean typeWasChanged() {
    return !StringUtil.equals(myNewTypeText, myTypeText);
  }

  public boolean initializerWasChanged() {
    return !StringUtil.equals(myNewInitializer, myInitializer);
  }

  /**
   * Change all data: name, type, initializer and pass by ref
   *
   * @param parameter new parameter
   */
  @Override
  public void updateParameter(@NotNull Parameter parameter) {
    // Passing true also takes the reference flag from the given parameter.
    updateParameter(parameter, true);
  }

  public void updateParameter(@NotNull Parameter parameter, boolean updatePassByRef) {
    // Only the new values are overwritten; the originals stay so the change checks can compare
    // against them.
    myNewName = parameter.getName();
    myNewTypeText = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
    if (updatePassByRef) {
      myPassByRef = parameter.isPassByRef();
    }
    PsiElement initializer = parameter.getDefaultValue();
    // A parameter without a default value gives "", the same empty initializer the constructor
    // starts with.
    myNewInitializer = initializer == null ? "" : initializer.getText();
    myParameterText = buildParameterText();
  }

  @NotNull
  @Override
  public String getParameterPreviewText() {
    return myParameterText;
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return null;
  }

  @Override
  public boolean shouldBeInitialized() {
    return false;
  }

  @Nullable
  public PhpPsiElement getInputVariable() {
    return myInputVariable;
  }

  public void setIsReturnByRefMode(@NotNull Project project, boolean isReturnByRef) {
    // The preview is parsed before the mode changes, so it holds the text built under the previous
    // mode.
    Parameter parameter = constructParameter(project, myParameterText);
    // Read before the mode is overwritten: for RETURN_BY_REF_OR_VALUE, leaving return-by-ref mode
    // keeps the stored flag instead of taking the reference flag from the parsed text.
    boolean updatePassByRef = myParameterType != ParameterType.RETURN_BY_REF_OR_VALUE || !myIsReturnByRefMode;
    myIsReturnByRefMode = isReturnByRef;
    // If the text cannot be parsed, only the mode changes and the name, type, initializer and
    // preview stay as they were.
    if (parameter != null) {
      updateParameter(parameter, updatePassByRef);
    }
  }

  @Nullable
  public static Parameter constructParameter(@NotNull Project project, @NotNull String text) {
    // The text is wrapped in a dummy function declaration so the factory can find a Parameter in
    // it; for example "$a = 1" becomes "function foo($a = 1){}".
    String fnText = "function foo(" + text + "){}";
    return PhpPsiElementFactory.createFromText(project, Parameter.class, fnText);
  }
}
