/*
 * Represents a PHP namespace as an entity in the inspection reference graph. It is named by its
 * fully qualified name and is attached directly to the project's root entity when constructed. PHP
 * visitors get a namespace-specific callback under a read lock, while other visitors fall back to
 * the inherited handling. It builds no outgoing references of its own, and a static lookup
 * restores an entity from its stored external name through the PHP index.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.RefProjectImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefNamespaceImpl extends PhpRefElementImpl implements PhpRefNamespace {

  public PhpRefNamespaceImpl(PhpNamespace namespace, RefManager manager) {
    super(namespace.getFQN(), namespace, manager);
    ((RefProjectImpl)manager.getRefProject()).add(this);
  }

  @Override
  public @Nullable PhpNamespace getPhpElement() {
    return getPhpElement(PhpNamespace.class);
  }

  @Override
  public boolean isSuppressed(String @NotNull ... toolIds) {
    return isSuppressedByOwners(toolIds);
  }

  @Override
  public boolean isSuspicious() {
    return false;
  }

  @Override
  public void buildReferences() {

  }

  @Override
  public void accept(@NotNull RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor phpRefVisitor) {
      ReadAction.run(() -> phpRefVisitor.visitRefNamespace(this));
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * Resolves a saved name back to an entity. When several namespaces share the name, only the
   * first one the index returns is used, and an empty index result passes null on to the reference
   * lookup.
   */
  @Nullable
  public static RefEntity namespaceFromExternalName(@NotNull RefManagerImpl manager, @NotNull String name) {
    PhpIndex phpIndex = PhpIndex.getInstance(manager.getProject());
    Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(name);
    PsiElement namespace = ContainerUtil.getFirstItem(namespaces);

    return PhpRefUtil.getReferenceEx(namespace, manager);
  }
}
