// Stand-in for the platform's RefManagerExtension: a language's part of the reference graph (which PSI gets a node,
// how nodes are named and found again, which are entry points).
package com.intellij.codeInspection.reference;

import com.intellij.codeInspection.ex.EntryPointsManager;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jdom.Element;

import java.util.Collection;

public interface RefManagerExtension<T> {
  Key<T> getID();

  Collection<Language> getLanguages();

  void cleanup();

  RefElement createRefElement(PsiElement psi);

  RefEntity getReference(String type, String fqName);

  String getType(RefEntity entity);

  void visitElement(PsiElement element);

  void export(RefEntity refEntity, Element element);

  void onEntityInitialized(RefElement refElement, PsiElement psiElement);

  boolean isSuitedForEntryPoint(RefElement refElement);

  EntryPointsManager getEntryPointsManager();

  PsiNamedElement getElementContainer(PsiElement psiElement);
}
