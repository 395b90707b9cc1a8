// Stand-in for the platform's ParameterTableModelItemBase: one row of a change-signature parameter table: the parameter
// and the code fragments its type and default-value cells edit.
package com.intellij.refactoring.changeSignature;

import com.intellij.psi.PsiCodeFragment;

public abstract class ParameterTableModelItemBase<P extends ParameterInfo> {
  public final P parameter;
  public final PsiCodeFragment typeCodeFragment;
  public final PsiCodeFragment defaultValueCodeFragment;

  protected ParameterTableModelItemBase(P parameter, PsiCodeFragment typeCodeFragment, PsiCodeFragment defaultValueCodeFragment) {
    this.parameter = parameter;
    this.typeCodeFragment = typeCodeFragment;
    this.defaultValueCodeFragment = defaultValueCodeFragment;
  }

  /** Whether the parameter is a varargs one. */
  public abstract boolean isEllipsisType();
}
