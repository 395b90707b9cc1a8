/*
 * Stub of a class member, adding static, final and abstract flags and private and protected
 * visibility to the named stub.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpClassMember;

/**
 * The stub of a class member.
 */
public interface PhpMemberStub<T extends PhpClassMember> extends PhpNamedStub<T> {
  boolean isStatic();

  boolean isFinal();

  boolean isAbstract();

  boolean isPrivate();

  boolean isProtected();
}
