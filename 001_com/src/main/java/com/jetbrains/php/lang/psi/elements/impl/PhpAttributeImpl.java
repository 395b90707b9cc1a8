/*
 * Represents a PHP attribute and reports its class name, owner and arguments, reading them from a
 * stub when one is available and from the parsed tree otherwise. getFQN and getArguments check the
 * green stub first and fall back to the class-reference child and the parameter list. getName and
 * getArgumentsValues build on those two methods. When arguments come from the tree, each parameter
 * is paired with its position and its name and then expanded through the expected-arguments index.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStub;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAttributeImpl extends PhpPsiElementImpl<PhpAttributeStub> implements PhpAttribute {

  public PhpAttributeImpl(PhpAttributeStub stub) {
    super(stub, PhpStubElementTypes.ATTRIBUTE);
  }

  public PhpAttributeImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpAttribute(this);
  }

  @Override
  public PsiElement getOwner() {
    // With a stub, the nearest PhpAttributesOwner ancestor counts only if its own attribute list
    // contains this element; otherwise the result is null.
    PhpAttributeStub stub = getStub();
    if (stub != null) {
      PhpAttributesOwner parent = PhpPsiUtil.getParentOfClass(this, PhpAttributesOwner.class);
      return parent != null && parent.getAttributes().contains(this) ? parent : null;
    }
    // Without a stub, the grandparent in the tree is returned as the owner, with no type check.
    return getParent().getParent();
  }

  @Override
  public @Nullable String getFQN() {
    // A green stub lets the FQN be read without consulting the class reference in the tree.
    PhpAttributeStub stub = getGreenStub();
    if (stub != null) {
      return stub.getFQN();
    }

    ClassReference classReference = getClassReference();
    return classReference != null ? classReference.getFQN() : null;
  }

  @Override
  public @Nullable String getName() {
    String fqn = getFQN();
    // The short name comes from the FQN, so it is null whenever the FQN is null.
    return fqn != null ? PhpLangUtil.toShortName(fqn) : null;
  }

  @Override
  public @Nullable ClassReference getClassReference() {
    // Only the first PSI child is considered; if it is not a ClassReference, the attribute has no
    // class reference.
    return ObjectUtils.tryCast(getFirstPsiChild(), ClassReference.class);
  }

  @Override
  public @NotNull List<@NotNull PhpExpectedFunctionArgument> getArgumentsValues() {
    return ContainerUtil.map(getArguments(), PhpAttributeArgument::getArgument);
  }

  @Override
  public @NotNull List<@NotNull PhpAttributeArgument> getArguments() {
    PhpAttributeStub stub = getGreenStub();
    if (stub != null) {
      return stub.getArguments();
    }
    return getArgumentsFromPSI();
  }

  /**
   * Each parameter may expand to zero or several entries, which are flattened in parameter order.
   * For example, parameters at indexes 0 and 1 are looked up with index bounds 0..0 and 1..1
   * respectively.
   */
  private List<PhpAttributeArgument> getArgumentsFromPSI() {
    PsiElement[] arguments = getParameters();
    return IntStream.range(0, arguments.length)
      .mapToObj(i -> arguments(arguments[i], i))
      .flatMap(Collection::stream)
      .collect(Collectors.toList());
  }

  private static @NotNull Collection<PhpAttributeArgument> arguments(PsiElement argument, int i) {
    PsiElement identifier = ParameterListImpl.getNameIdentifier(argument);
    // An unnamed argument gets an empty name, so every entry carries a non-null name.
    String name = identifier != null ? identifier.getText() : "";
    return ContainerUtil.map(PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(argument, i, i, null), arg -> new PhpAttributeArgument(name, arg));
  }

  @Override
  public @Nullable ParameterList getParameterList() {
    return PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    ParameterList parameterList = getParameterList();
    // Without a parameter list the array is empty, so the tree-based argument list is also empty.
    return parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
  }
}
