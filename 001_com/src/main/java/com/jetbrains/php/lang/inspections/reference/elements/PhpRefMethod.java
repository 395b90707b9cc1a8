package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.Method;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A node of the PHP reference graph for a method.
 */
public interface PhpRefMethod extends PhpRefClassMember, PhpRefFunction {
  PhpRefMethod[] EMPTY_ARRAY = new PhpRefMethod[0];

  /**
   * Overrides getPhpElement of both PhpRefClassMember and PhpRefFunction, so Method must fit both
   * narrowed types.
   */
  @Override
  @Nullable
  Method getPhpElement();

  boolean isConstructor();

  boolean isTest();

  /**
   * True when the class calls the method from a static constructor ("new static()").
   */
  boolean isWithStaticConstructor();

  /**
   * True when the method overrides one declared outside the analysed code.
   */
  boolean isExternalOverride();

  /**
   * Gives method-typed views where getSuperMembers gives class members.
   */
  @NotNull
  Collection<PhpRefMethod> getSuperMethods();

  @NotNull
  Collection<PhpRefMethod> getDerivedMethods();
}
