// Stand-in for the platform's RefManager: the reference graph of one inspection run (its nodes by PSI element,
// the scope it covers, the language extensions that build it).
package com.intellij.codeInspection.reference;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import org.jdom.Element;

public abstract class RefManager {
  public abstract Project getProject();

  public abstract AnalysisScope getScope();

  public abstract GlobalInspectionContext getContext();

  public abstract void iterate(RefVisitor visitor);

  public abstract RefElement getReference(PsiElement elem);

  public abstract RefEntity getReference(String type, String fqName);

  public abstract String getType(RefEntity ref);

  public abstract RefEntity getRefProject();

  public abstract RefModule getRefModule(Module module);

  public abstract boolean belongsToScope(PsiElement psiElement);

  public abstract Element export(RefEntity entity);

  public abstract RefEntity getRefinedElement(RefEntity ref);

  public abstract <T> T getExtension(Key<T> key);

  /** Takes the element out of the graph; it and the nodes it owned are added to deletedRefs. */
  public abstract void removeRefElement(RefElement refElement, java.util.List<? super RefElement> deletedRefs);
}
