/*
 * Represents an expected argument that names one constant or enum case of a class. getNamedElement
 * resolves it through PhpIndex, matches compares it against a PSI class-constant reference by
 * class and name, and createReference parses the written form back into PSI. equals and hashCode
 * in the base class compare instances through getValue, which combines the class FQN and the
 * constant name.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An expected argument given as a class constant (or an enum case): the class FQN and the constant
 * name; its value is written Class::NAME.
 */
public class PhpExpectedFunctionClassConstantArgument extends PhpExpectedFunctionArgument {
  private final @NotNull String myClassFqn;
  private final @NotNull String myConstantName;

  public PhpExpectedFunctionClassConstantArgument(@NotNull String classFqn,
                                                  @NotNull String constantName,
                                                  int argumentIndex,
                                                  int order,
                                                  @Nullable String argumentSet,
                                                  boolean flag,
                                                  boolean fromAttribute) {
    super(argumentIndex, order, argumentSet, flag, fromAttribute);
    myClassFqn = classFqn;
    myConstantName = constantName;
  }

  public @NotNull String getClassFqn() {
    return myClassFqn;
  }

  public @NotNull String getConstantName() {
    return myConstantName;
  }

  /** The constant or enum case of the first indexed class of that FQN that has it. */
  @Override
  public @Nullable PhpNamedElement getNamedElement(@NotNull Project project) {
    // getAnyByFQN can return several classes with this FQN, and the first one that yields a hit
    // wins. Within each class, the constants are tried before the enum cases.
    for (PhpClass phpClass : PhpIndex.getInstance(project).getAnyByFQN(myClassFqn)) {
      PhpNamedElement constant = phpClass.findFieldByName(myConstantName, true);
      if (constant != null) return constant;
      for (PhpNamedElement enumCase : phpClass.getEnumCases()) {
        if (myConstantName.equals(enumCase.getName())) return enumCase;
      }
    }
    // Gives null when no class with this FQN is indexed or none of them has the name.
    return null;
  }

  @Override
  public @NotNull String getValue() {
    // A class FQN of "\Foo" and a constant name of "BAR" give "\Foo::BAR".
    return myClassFqn + "::" + myConstantName;
  }

  @Override
  public boolean matches(@NotNull PsiElement actualArgument) {
    // Any other kind of PSI, such as a string literal, never matches.
    if (!(actualArgument instanceof ClassConstantReference reference)) return false;
    PhpExpression classReference = reference.getClassReference();
    // The class part must be a plain ClassReference. Both names are compared through the
    // PhpLangUtil helpers rather than with String.equals.
    return classReference instanceof ClassReference &&
           PhpLangUtil.equalsClassNames(((ClassReference)classReference).getFQN(), myClassFqn) &&
           PhpLangUtil.equalsClassConstantNames(myConstantName, reference.getName());
  }

  @Override
  public @NotNull PsiElement createReference(Project project) {
    // The value is wrapped as "echo \Foo::BAR;" so that it parses as a statement, and the
    // ClassConstantReference is taken from the result.
    return PhpPsiElementFactory.createPhpPsiFromText(project, ClassConstantReference.class, "echo " + getValue() + ";");
  }
}
