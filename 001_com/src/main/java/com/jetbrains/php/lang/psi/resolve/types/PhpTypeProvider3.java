/*
 * Extension-point contract: a provider with a key char gives an element its type as a PhpType, and
 * resolves a signature into named elements. The caller passes a visited set and a depth with each
 * call.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

/**
 * The previous form of {@link PhpTypeProvider4}: it resolves its signatures only to elements.
 */
public interface PhpTypeProvider3 {
  ExtensionPointName<PhpTypeProvider3> EP_NAME = ExtensionPointName.create("com.jetbrains.php.typeProvider3");

  char getKey();

  @Nullable PhpType getType(PsiElement element);

  Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project);
}
