package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * A node of the PHP reference graph for a class, interface, trait or enum.
 */
public interface PhpRefClass extends PhpRefElement {
  /**
   * Shared zero-length array; it holds nothing, so it can be handed out freely.
   */
  PhpRefClass[] EMPTY_ARRAY = new PhpRefClass[0];

  @Override
  @Nullable
  PhpClass getPhpElement();

  @NotNull
  Set<PhpRefClass> getSuperClasses();

  @NotNull
  Set<PhpRefClass> getSubClasses();

  /**
   * The other classes of the same name.
   */
  @NotNull
  Set<PhpRefClass> getDuplicates();

  boolean isWithDuplicates();

  /**
   * The constructor, the class's own or an inherited one.
   */
  @Nullable
  PhpRefMethod getConstructor();

  /**
   * Unlike getConstructor, this looks only at a constructor the class itself declares.
   */
  @Nullable
  PhpRefMethod getOwnConstructor();

  boolean isWithImplicitConstructor();

  boolean isConstructorImplicitlyUsed();

  void setConstructorImplicitlyUsed();

  boolean hasOnlyStaticMethodsOrConstants();

  boolean hasSuspiciousCallersByClass();

  boolean isTest();

  boolean isAnonymous();

  boolean isInterface();

  boolean isAbstract();

  boolean isTrait();

  /**
   * The hashes are bit sets of core interfaces, magic methods and core methods (see PhpCoreHandler).
   */
  boolean isCoreInterfacesImplemented(int coreInterfacesHash);

  /**
   * Takes a hash of the same bit-set form as isCoreInterfacesImplemented.
   */
  void setCoreInterfacesImplemented(int coreInterfacesHash);

  boolean isMagicMethodReferenced(int magicMethodHash);

  void setMagicMethodReferenced(int magicMethodHash);

  /**
   * The returned flag has the bit-set form of the core-method hashes described above.
   */
  int getCoreMethodsReferencedFlag();

  void setCoreMethodReferenced(int coreMethodHash);
}
