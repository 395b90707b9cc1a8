/*
 * Records a requested signature change for a PHP function or method, and in the constructor
 * compares it with the current declaration to set change flags once. The old parameters' names,
 * types, initializers, by-reference flags and variadic flags are stored in parallel arrays indexed
 * by old position. Each new parameter entry that is not marked as new points back into those
 * arrays through its old index. Two boolean arrays indexed by old position record which old
 * parameters are kept and which are removed, and callers read all of this through getters.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.google.common.base.Strings;
import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeInfo implements ChangeInfo {

  private final Function myMethod;
  private final boolean myIsConstructor;
  private final PhpParameterInfo[] myNewParameterInfo;
  private final String myNewReturnTypeText;
  private final String myNewName;
  private final String myNewVisibility;
  private final int myNewParametersCount;
  /**
   * The count and these five arrays are set together in fillOldValues, and each array's length
   * equals the old parameter count.
   */
  private int myOldParametersCount;
  private boolean[] myOldIsPassByRef;
  private boolean[] myOldIsVariadic;
  private String[] myOldParameterNames;
  private String[] myOldParameterTypes;
  private String[] myOldParameterInitializers;
  private final String myOldReturnTypeText;
  private boolean myIsParameterNameChanged;
  private boolean myIsParameterTypeChanged;
  private boolean myIsParameterInitializerChanged;
  private boolean myIsParameterPassByRefChanged;
  private boolean myIsParameterVariadicChanged;
  private boolean myIsParameterSetOrOrderChanged;
  private final boolean myIsReturnTypeChanged;
  private final boolean myIsNameChanged;
  private boolean myUpdatePhpDoc;
  private final boolean myIsVisibilityChanged;
  private final boolean myInitializeProperties;

  private final Set<Function> myFunctionsToPropagation;
  /**
   * Set to true at each old position that some new parameter entry refers to, so false means that
   * old parameter is dropped.
   */
  final boolean[] myRemainingParameters;

  public PhpChangeInfo(@NotNull PhpMethodDescriptor descriptor,
                       PhpParameterInfo @NotNull [] newParameterInfo,
                       @Nullable String newVisibility,
                       @NotNull String newName,
                       @Nullable String returnTypeText,
                       @Nullable Set<Function> functionsToPropagation,
                       boolean initializeProperties, boolean updatePhpDoc) {
    myMethod = descriptor.getMethod();
    myIsConstructor = descriptor.isConstructor();
    myNewParameterInfo = newParameterInfo;
    myNewName = newName;
    myNewVisibility = newVisibility;
    myNewParametersCount = countNewValues(newParameterInfo);
    myNewReturnTypeText = returnTypeText;
    myIsNameChanged = !PhpLangUtil.equalsFunctionNames(newName, myMethod.getName());
    myUpdatePhpDoc = updatePhpDoc;

    final PsiElement myOldReturnType = myMethod.getTypeDeclaration();
    myOldReturnTypeText = myOldReturnType != null ? myOldReturnType.getText() : null;

    // Null and empty are treated as equal, so an old declaration with no return type and a new
    // return text of "" count as unchanged.
    myIsReturnTypeChanged = !Strings.nullToEmpty(returnTypeText)
                                           .equals(Strings.nullToEmpty(myOldReturnTypeText));

    // Only methods can have a visibility change, so for a plain function this is false and
    // newVisibility may be null. For a Method, newVisibility must be non-null, or equals throws.
    myIsVisibilityChanged = (myMethod instanceof Method) && !newVisibility.equals(descriptor.getVisibility());

    Parameter[] oldParameters = myMethod.getParameters();
    // This must run before toRemove is sized, because it allocates myOldParameterNames.
    fillOldValues(oldParameters);
    // Every old parameter starts marked for removal and is cleared when a kept entry names its old
    // index. A kept entry with an index outside the old range throws here.
    toRemove = new boolean[myOldParameterNames.length];
    Arrays.fill(toRemove, true);

    for (PhpParameterInfo info : myNewParameterInfo) {
      if (!info.isNew()) {
        toRemove[info.getOldIndex()] =  false;
      }
    }

    // The detailed per-parameter flags are computed only when the counts match. When the counts
    // differ, only the set/order flag is set, and the name, type, initializer, by-reference and
    // variadic flags stay false.
    if (oldParameters.length == newParameterInfo.length) {
      myIsParameterSetOrOrderChanged = false;
      for (int i = 0; i < newParameterInfo.length; i++) {
        PhpParameterInfo parameterInfo = newParameterInfo[i];
        // The break stops all later comparisons. For example, with old (a, b) and new (b, a),
        // entry 0 has old index 1, so the order flag is set and no name or type flags are checked.
        if (i != parameterInfo.getOldIndex()) {
          myIsParameterSetOrOrderChanged = true;
          break;
        }
        if (!parameterInfo.getName().equals(myOldParameterNames[i])) {
          myIsParameterNameChanged = true;
        }
        // getTypeText must not be null because equals is called on it. A null old type therefore
        // always counts as a change.
        if (!parameterInfo.getTypeText().equals(myOldParameterTypes[i])) {
          myIsParameterTypeChanged = true;
        }
        if (!Strings.nullToEmpty(parameterInfo.getInitializer()).equals(Strings.nullToEmpty(myOldParameterInitializers[i]))) {
          myIsParameterInitializerChanged = true;
        }
        if (parameterInfo.isPassByRef() != myOldIsPassByRef[i]) {
          myIsParameterPassByRefChanged = true;
        }
        // a variadic change also affects how call arguments map to parameters
        if (parameterInfo.isVariadic() != myOldIsVariadic[i]) {
          myIsParameterVariadicChanged = true;
          myIsParameterSetOrOrderChanged = true;
        }
      }
    }
    else {
      myIsParameterSetOrOrderChanged = true;
    }

    // A null set becomes an empty one, so isFunctionToPropagation is false for every function.
    myFunctionsToPropagation = functionsToPropagation == null ? new HashSet<>() : functionsToPropagation;
    myInitializeProperties = initializeProperties;
    myRemainingParameters = new boolean[oldParameters.length];
    for (PhpParameterInfo info : newParameterInfo) {
      // Indexes outside 0 to old count minus 1 are skipped rather than throwing, unlike the
      // toRemove loop above.
      if (info.getOldIndex() >= 0 && info.getOldIndex() < myRemainingParameters.length) {
        myRemainingParameters[info.getOldIndex()] = true;
      }
    }
  }

  public String getNewReturnTypeText() {
    return myNewReturnTypeText;
  }

  public String getOldReturnTypeText() {
    return myOldReturnTypeText;
  }

  public boolean[] getRemainingParameters() {
    return myRemainingParameters;
  }

  public boolean isUpdatePhpDoc() {
    return myUpdatePhpDoc;
  }

  /**
   * Counts only the entries flagged as new, so kept and reordered parameters are not included.
   */
  private static int countNewValues(final PhpParameterInfo[] newParameterInfo) {
    int counter = 0;
    for (PhpParameterInfo parameterInfo : newParameterInfo) {
      if (parameterInfo.isNew()) counter++;
    }
    return counter;
  }

  /**
   * A missing parameter name is stored as an empty string. Type and initializer text come from the
   * shared refactoring helpers, so they can be compared with the new parameter texts.
   */
  private void fillOldValues(final Parameter[] oldParameters) {
    myOldParametersCount = oldParameters.length;
    myOldParameterNames = new String[myOldParametersCount];
    myOldParameterTypes = new String[myOldParametersCount];
    myOldParameterInitializers = new String[myOldParametersCount];
    myOldIsPassByRef = new boolean[myOldParametersCount];
    myOldIsVariadic = new boolean[myOldParametersCount];
    for (int i = 0; i < myOldParametersCount; i++) {
      String oldName;
      final Parameter parameter = oldParameters[i];
      oldName = StringUtil.notNullize(parameter.getName());
      myOldParameterNames[i] = oldName;
      String oldType = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      myOldParameterTypes[i] = oldType;
      myOldParameterInitializers[i] = PhpFunctionCodeGenerator.getInitializer(parameter);
      myOldIsPassByRef[i] = parameter.isPassByRef();
      myOldIsVariadic[i] = parameter.isVariadic();
    }
  }

  @Override
  public Function getMethod() {
    return myMethod;
  }

  public boolean isConstructor() {
    return myIsConstructor;
  }

  @Override
  public PhpParameterInfo @NotNull [] getNewParameters() {
    return myNewParameterInfo;
  }

  @Override
  public String getNewName() {
    return myNewName;
  }

  public String getNewVisibility() {
    return myNewVisibility;
  }

  public int getOldParametersCount() {
    return myOldParametersCount;
  }

  /**
   * Indexed by old position, and i must be below getOldParametersCount.
   */
  public String getOldParameterNames(final int i) {
    return myOldParameterNames[i];
  }

  public String getOldParameterTypes(final int i) {
    return myOldParameterTypes[i];
  }

  public String getOldParameterInitializers(final int i) {
    return myOldParameterInitializers[i];
  }

  public boolean getOldParameterPassByRef(final int i) {
    return myOldIsPassByRef[i];
  }

  public boolean getOldParameterVariadic(final int i) {
    return myOldIsVariadic[i];
  }

  public boolean isParameterSetOrOrderChanged() {
    return myIsParameterSetOrOrderChanged;
  }

  public boolean isParameterTypesChanged() {
    return myIsParameterTypeChanged;
  }

  public boolean isParameterNamesChanged() {
    return myIsParameterNameChanged;
  }

  public boolean isParameterInitializerChanged() {
    return myIsParameterInitializerChanged;
  }

  /**
   * Combines the per-parameter edit flags but leaves out the set/order flag, so a pure reorder
   * returns false here. A variadic change sets both flags.
   */
  public boolean isParametersChanged() {
    return isParameterNamesChanged() || isParameterTypesChanged() || isParameterInitializerChanged() || myIsParameterPassByRefChanged || myIsParameterVariadicChanged;
  }

  public boolean isVisibilityChanged() {
    return myIsVisibilityChanged;
  }

  @Override
  public boolean isNameChanged() {
    return myIsNameChanged;
  }

  public boolean isFunctionToPropagation(Function function) {
    return myFunctionsToPropagation.contains(function);
  }

  public boolean isInitializeProperties() {
    return myInitializeProperties;
  }

  public Set<Function> getFunctionsToPropagation() {
    return myFunctionsToPropagation;
  }

  public int getNewParametersCount() {
    return myNewParametersCount;
  }

  @Override
  public boolean isGenerateDelegate() {
    // Delegate generation is never offered for PHP signature changes.
    return false;
  }

  public boolean isReturnTypeChanged() {
    return myIsReturnTypeChanged;
  }

  @Override
  public Language getLanguage() {
    return PhpFileType.INSTANCE.getLanguage();
  }

  /**
   * Returns the stored array itself, so any change a caller makes to it is visible to every other
   * caller.
   */
  public boolean[] toRemoveParams() {
    return toRemove;
  }
  /**
   * Declared last but assigned in the constructor, where true marks an old parameter that no kept
   * entry refers to.
   */
  private final boolean[] toRemove;
}
