/*
 * Extension-point contract: a provider with a key char gives an element its type as a plain
 * string, and turns a signature back into named elements using only the expression and the
 * project.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * The oldest form of {@link PhpTypeProvider4}: a signature is resolved by name alone.
 */
public interface PhpTypeProvider2 {
  ExtensionPointName<PhpTypeProvider2> EP_NAME = ExtensionPointName.create("com.jetbrains.php.typeProvider2");

  char getKey();

  @Nullable String getType(PsiElement element);

  Collection<? extends PhpNamedElement> getBySignature(String expression, Project project);
}
