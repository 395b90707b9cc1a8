/*
 * Represents an expected argument that stands for all constants of a class, and expands into one
 * PhpExpectedFunctionClassConstantArgument per constant when getArguments is called. For the other
 * operations it works on the class as a whole: getNamedElement gives the class, matches accepts
 * any constant reference on that class, and createReference builds a reference to the class.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An expected argument that stands for every constant of a class (valuesFromClass or flagsFromClass in
 * the meta files): its value is the class FQN; read, it expands into one class-constant argument a constant.
 */
public class PhpExpectedFunctionConstantsFromClassArgument extends PhpExpectedFunctionArgument implements PhpExpectedFunctionArgumentUnwrapped {
  private final @NotNull String myClassFqn;

  public PhpExpectedFunctionConstantsFromClassArgument(@NotNull String classFqn, int argumentIndex, boolean flag, boolean fromAttribute) {
    // The order is always 0 and there is no argument set; the expanded arguments copy both values.
    super(argumentIndex, 0, null, flag, fromAttribute);
    myClassFqn = classFqn;
  }

  @Override
  public @NotNull Collection<PhpExpectedFunctionArgument> getArguments(@NotNull Project project) {
    List<PhpExpectedFunctionArgument> arguments = new ArrayList<>();
    // Each indexed class with this FQN contributes its own constants, not inherited ones, and all
    // the classes add to one list. For a class \Mode with READ and WRITE, this gives \Mode::READ
    // and \Mode::WRITE with this argument's index, flag and attribute origin.
    for (PhpClass phpClass : PhpIndex.getInstance(project).getAnyByFQN(myClassFqn)) {
      for (Field field : phpClass.getOwnFields()) {
        if (field.isConstant()) {
          arguments.add(new PhpExpectedFunctionClassConstantArgument(myClassFqn, field.getName(), getArgumentIndex(), getOrder(),
                                                                     getArgumentSet(), isFlag(), isFromAttribute()));
        }
      }
    }
    // Gives an empty list when the class is not indexed or declares no constants.
    return arguments;
  }

  /** The class whose constants are meant. */
  @Override
  public @Nullable PhpNamedElement getNamedElement(@NotNull Project project) {
    // Gives null when no class with this FQN is indexed.
    return ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getAnyByFQN(myClassFqn));
  }

  @Override
  public @NotNull String getValue() {
    return myClassFqn;
  }

  /** Any constant of the class. */
  @Override
  public boolean matches(@NotNull PsiElement actualArgument) {
    if (!(actualArgument instanceof ClassConstantReference reference)) return false;
    PhpExpression classReference = reference.getClassReference();
    // The constant name is not checked, so \Mode::ANY matches as long as the class names are
    // equal.
    return classReference instanceof ClassReference && PhpLangUtil.equalsClassNames(((ClassReference)classReference).getFQN(), myClassFqn);
  }

  /** A reference to the class. */
  @Override
  public @NotNull PsiElement createReference(Project project) {
    // "new \Foo();" is parsed and its ClassReference is taken, so the class name parses as a class
    // in that position.
    return PhpPsiElementFactory.createPhpPsiFromText(project, ClassReference.class, "new " + myClassFqn + "();");
  }
}
