// Stand-in for the platform's MethodDescriptor: the signature a change-signature dialog starts from, and what it may change.
package com.intellij.refactoring.changeSignature;

import com.intellij.psi.PsiElement;

import java.util.List;

public interface MethodDescriptor<P extends ParameterInfo, V> {
  enum ReadWriteOption {
    ReadWrite, Read, None
  }

  String getName();

  List<P> getParameters();

  int getParametersCount();

  V getVisibility();

  String getMethodAccess();

  PsiElement getMethod();

  boolean isAnonymous();

  boolean canChangeVisibility();

  boolean canChangeParameters();

  boolean canChangeName();

  boolean isConstructor();

  ReadWriteOption canChangeReturnType();

  String getReturnTypeText();
}
