/*
 * Adapts one PHP function, method or closure to the platform's change-signature MethodDescriptor,
 * so the dialog can read its name, visibility, return type and parameters and decide which of them
 * may be edited. Each query reads the wrapped PSI element at call time, except anonymity, which is
 * fixed at construction. Parameters are rebuilt as fresh PhpParameterInfo objects on every call,
 * each indexed by its original position. Visibility and constructor checks apply only to Method
 * instances; plain functions get empty strings or false.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.MethodDescriptor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodDescriptor implements MethodDescriptor<PhpParameterInfo, String> {
  private final boolean myIsAnonymous;
  private final @NotNull Function myMethod;

  public PhpMethodDescriptor(@NotNull Function method) {
    myMethod = method;
    // A null or empty name marks the function as anonymous, as for a closure, and canChangeName
    // then refuses renaming.
    myIsAnonymous = StringUtil.isEmpty(myMethod.getName());
  }

  @Override
  public String getMethodAccess() {
    // Non-method functions have no access modifier, so they report an empty string.
    return myMethod instanceof Method ? ((Method)myMethod).getAccess().toString() : "";
  }

  @Override
  public String getName() {
    return myMethod.getName();
  }

  @Override
  public boolean isAnonymous() {
    return myIsAnonymous;
  }

  @NotNull
  @Override
  public List<PhpParameterInfo> getParameters() {
    // Each call builds a new list, so edits to the returned infos don't reach the PSI or later
    // calls.
    List<PhpParameterInfo> paramInfos = new ArrayList<>();
    Parameter[] parameters = myMethod.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      PsiElement defaultValue = parameter.getDefaultValue();
      boolean hasDefault = defaultValue != null;
      // The default value's source text, or an empty string when there is none, goes into the
      // initializer slot of PhpParameterInfo, and the default-value slot gets an empty string; for
      // $x = 5 the info's initializer is "5".
      String visibility = hasDefault ? defaultValue.getText() : "";
      String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      // The loop index becomes the old index, which ties each info back to its original position.
      paramInfos.add(new PhpParameterInfo(i, parameter.getName(), type, parameter.getType(), "", visibility, parameter.isPassByRef(), parameter.isVariadic()));
    }
    return paramInfos;
  }

  @Override
  public int getParametersCount() {
    return myMethod.getParameters().length;
  }

  @Override
  public @NotNull String getVisibility() {
    if (myMethod instanceof Method) {
      // Reads the explicit visibility keyword from the modifier list; a method without one falls
      // through to the empty string.
      PhpModifierList modifierList = PhpPsiUtil.getChildByCondition(myMethod, PhpModifierList.class::isInstance);
      PsiElement visibilityElement = modifierList != null ? PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.tsVISIBILITY_MODIFIERS) : null;
      if (PhpPsiUtil.isOfType(visibilityElement, PhpTokenTypes.kwPRIVATE)) {
        return PhpModifier.Access.PRIVATE.toString();
      }
      else if (PhpPsiUtil.isOfType(visibilityElement, PhpTokenTypes.kwPROTECTED)) {
        return PhpModifier.Access.PROTECTED.toString();
      }
      else if (PhpPsiUtil.isOfType(visibilityElement, PhpTokenTypes.kwPUBLIC)) {
        return PhpModifier.Access.PUBLIC.toString();
      }
    }
    return "";
  }

  @Override
  public @NotNull Function getMethod() {
    return myMethod;
  }

  @Override
  public boolean canChangeVisibility() {
    if (!(myMethod instanceof Method)) {
      return false;
    }
    // Methods outside a class or inside an interface keep their visibility fixed.
    PhpClass clazz = ((Method)myMethod).getContainingClass();
    return clazz != null && !clazz.isInterface();
  }

  @Override
  public boolean canChangeParameters() {
    return true;
  }

  @Override
  public boolean canChangeName() {
    return !isConstructor() && !isAnonymous();
  }

  @Override
  public boolean isConstructor() {
    if (!(myMethod instanceof Method)) {
      return false;
    }
    PhpClass clazz = ((Method)myMethod).getContainingClass();
    // Only a constructor declared in a class that is neither an interface nor a trait counts, so
    // interface and trait constructors stay renameable.
    return clazz != null && !clazz.isInterface() && !clazz.isTrait() && ((Method)myMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
  }

  @Override
  public @NotNull ReadWriteOption canChangeReturnType() {
    // When the project's language level lacks return type declarations, the return type can be
    // neither shown nor edited.
    if (!PhpLanguageFeature.RETURN_TYPES.isSupported(myMethod.getProject())) {
      return ReadWriteOption.None;
    }
    // Constructors, as judged by PhpRefactoringUtil.isConstructor, never get an editable return
    // type; every other function does.
    return myMethod instanceof Method && PhpRefactoringUtil.isConstructor((Method)myMethod) ? ReadWriteOption.None : ReadWriteOption.ReadWrite;
  }

  @Override
  public @Nullable String getReturnTypeText() {
    return getReturnTypeText(myMethod);
  }

  /**
   * Returns the declared return type's source text as written, or null when the function declares
   * none.
   */
  public static String getReturnTypeText(Function method) {
    PhpReturnType typeDeclaration = method.getTypeDeclaration();
    return typeDeclaration == null ? null : typeDeclaration.getText();
  }
}
