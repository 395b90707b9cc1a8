// Stand-in for the platform's ParameterInfoHandlerWithTabActionSupport: a parameter info handler that also says what the
// arguments of a call are (for moving between them with Tab).
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

public interface ParameterInfoHandlerWithTabActionSupport<ParameterOwner extends PsiElement, ParameterType, ActualParameterType extends PsiElement>
  extends ParameterInfoHandler<ParameterOwner, ParameterType> {
  ActualParameterType[] getActualParameters(ParameterOwner owner);

  IElementType getActualParameterDelimiterType();

  IElementType getActualParametersRBraceType();

  Set<Class<?>> getArgumentListAllowedParentClasses();

  Set<? extends Class<?>> getArgListStopSearchClasses();

  Class<ParameterOwner> getArgumentListClass();
}
