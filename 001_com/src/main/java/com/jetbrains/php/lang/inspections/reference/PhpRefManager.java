/*
 * Declares the PHP extension of an inspection run's reference graph, registered on a RefManager
 * under the ID key and looked up through it. The static helpers fetch that extension, and its
 * entry-points manager, from any RefManager. The class fixes the extension's language set to PHP
 * alone and leaves namespace and parameter nodes to subclasses.
 */
package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerExtension;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefNamespace;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefParameter;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

/**
 * The PHP part of an inspection run's reference graph (see {@link PhpRefManagerImpl}).
 */
public abstract class PhpRefManager implements RefManagerExtension<PhpRefManager> {
  /**
   * The same key serves getID and the lookup in getInstance, so the extension is found only when
   * registered under it.
   */
  public static final Key<PhpRefManager> ID = Key.create("PhpRefManager");

  public static PhpRefManager getInstance(@NotNull RefManager refManager) {
    // Returns whatever the RefManager holds under ID. getEntryPointsManager calls straight through
    // the result, so it requires the PHP extension to be present.
    return refManager.getExtension(ID);
  }

  @NotNull
  public static PhpEntryPointsManager getEntryPointsManager(@NotNull RefManager refManager) {
    return getInstance(refManager).getEntryPointsManager();
  }

  @Override
  public @NotNull Key<PhpRefManager> getID() {
    return ID;
  }

  @Override
  public @NotNull Collection<Language> getLanguages() {
    // A one-element immutable set: this extension handles PHP PSI only.
    return Set.of(PhpLanguage.INSTANCE);
  }

  @Override
  public abstract @NotNull PhpEntryPointsManager getEntryPointsManager();

  /**
   * The node of a namespace, one for each name.
   */
  public abstract @Nullable PhpRefNamespace getNamespace(@NotNull PhpNamespace namespace);

  public abstract @Nullable PhpRefParameter createRefParameter(@NotNull Parameter psi, int order, @NotNull PhpRefFunction refFunction);
}
