// Stand-in for the platform's ParameterTableModelBase: the rows of a change-signature parameter table, one item a parameter.
package com.intellij.refactoring.changeSignature;

import com.intellij.psi.PsiElement;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.ArrayList;
import java.util.List;

public abstract class ParameterTableModelBase<P extends ParameterInfo, TableItem extends ParameterTableModelItemBase<P>> extends ListTableModel<TableItem> {
  protected final PsiElement myTypeContext;
  protected final PsiElement myDefaultValueContext;

  @SafeVarargs
  protected ParameterTableModelBase(PsiElement typeContext, PsiElement defaultValueContext, ColumnInfo<TableItem, ?>... columns) {
    super(columns);
    myTypeContext = typeContext;
    myDefaultValueContext = defaultValueContext;
  }

  protected abstract TableItem createRowItem(P parameterInfo);

  public void setParameterInfos(List<? extends P> parameterInfos) {
    List<TableItem> items = new ArrayList<>();
    for (P parameterInfo : parameterInfos) items.add(createRowItem(parameterInfo));
    setItems(items);
  }
}
