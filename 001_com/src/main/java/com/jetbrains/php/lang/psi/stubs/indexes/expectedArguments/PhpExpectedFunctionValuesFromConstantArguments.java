package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An expected argument that stands for the values of a constant array (a constant or class constant
 * given as the values of an argument): its value is the reference's signature; read, it expands into
 * the values the constants' default value index holds for the constants it resolves to.
 */
public class PhpExpectedFunctionValuesFromConstantArguments extends PhpExpectedFunctionArgument implements PhpExpectedFunctionArgumentUnwrapped {
  private final @NotNull String mySignature;

  public PhpExpectedFunctionValuesFromConstantArguments(@NotNull String signature, int argumentIndex, boolean flag, boolean fromAttribute) {
    // Order 0 and no argument set: this argument stands directly for the constant's values.
    super(argumentIndex, 0, null, flag, fromAttribute);
    mySignature = signature;
  }

  @Override
  public @NotNull Collection<PhpExpectedFunctionArgument> getArguments(@NotNull Project project) {
    List<PhpExpectedFunctionArgument> arguments = new ArrayList<>();
    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    // A signature can resolve to several constants, and the values of each are gathered, so
    // duplicates can appear.
    for (PhpNamedElement constant : PhpIndex.getInstance(project).getBySignature(mySignature)) {
      for (Collection<PhpExpectedFunctionArgument> values :
        FileBasedIndex.getInstance().getValues(PhpExpectedValuesConstantsDefaultValuesIndex.KEY, constant.getFQN(), scope)) {
        for (PhpExpectedFunctionArgument value : values) {
          // The index holds the values apart from any call, so each one is copied onto this
          // argument's position.
          arguments.add(PhpExpectedFunctionArgumentsCollector.copyWithIndex(value, getArgumentIndex()));
        }
      }
    }
    return arguments;
  }

  @Override
  public @Nullable PhpNamedElement getNamedElement(@NotNull Project project) {
    // The first resolved constant, or null when the signature resolves to nothing.
    return ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getBySignature(mySignature));
  }

  @Override
  public @NotNull String getValue() {
    return mySignature;
  }

  /** A reference to the same constant. */
  @Override
  public boolean matches(@NotNull PsiElement actualArgument) {
    // Signatures are compared, not resolved elements, so a reference with a different signature
    // does not match even if it reaches the same constant.
    return actualArgument instanceof PhpReference reference && mySignature.equals(reference.getSignature());
  }

  /** A reference to the constant the signature resolves to (Class::NAME for a class constant). */
  @Override
  public @NotNull PsiElement createReference(Project project) {
    PhpNamedElement constant = getNamedElement(project);
    // Only a class constant, a Field, has a containing class; a global constant takes the plain
    // constant reference below.
    PhpClass containingClass = constant instanceof Field ? ((Field)constant).getContainingClass() : null;
    if (containingClass != null) {
      return PhpPsiElementFactory.createPhpPsiFromText(project, com.jetbrains.php.lang.psi.elements.ClassConstantReference.class,
                                                       "echo " + containingClass.getFQN() + "::" + constant.getName() + ";");
    }
    // When nothing resolves, the signature itself is used as the constant name.
    return PhpPsiElementFactory.createConstantReference(project, constant != null ? constant.getFQN() : mySignature);
  }
}
