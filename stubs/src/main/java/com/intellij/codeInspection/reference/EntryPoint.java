// Stand-in for the platform's EntryPoint: a plug-in's rule for declarations that count as used (entry points of
// the dead-code analysis), with its on/off setting.
package com.intellij.codeInspection.reference;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import org.jdom.Element;

public abstract class EntryPoint implements Cloneable {
  public abstract String getDisplayName();

  public abstract boolean isEntryPoint(RefElement refElement, PsiElement psiElement);

  public abstract boolean isEntryPoint(PsiElement psiElement);

  public abstract boolean isSelected();

  public abstract void setSelected(boolean selected);

  public abstract void readExternal(Element element) throws InvalidDataException;

  public abstract void writeExternal(Element element) throws WriteExternalException;

  @Override
  public EntryPoint clone() throws CloneNotSupportedException {
    return (EntryPoint)super.clone();
  }
}
