/*
 * Inserting "()" and placing the caret are done by the parent; this class only changes the
 * qualifier to the short class name followed by ::.
 */
package com.jetbrains.php.completion.expectedArguments;

import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;

/** A static method call whose result is one of the expected arguments: "Class::method()". */
public class PhpExpectedStaticMethodCallArgumentLookupElement extends PhpExpectedFunctionCallArgumentLookupElement {
  public PhpExpectedStaticMethodCallArgumentLookupElement(@NotNull PhpClassMember method) {
    // The caller must pass a method, since the cast to Function throws ClassCastException for any
    // other member.
    super((Function)method);
  }

  @Override
  protected @NotNull String getQualifier() {
    PhpClass phpClass = ((PhpClassMember)getFunction()).getContainingClass();
    // A method with no containing class gets an empty qualifier, so only name() is inserted.
    return phpClass != null ? phpClass.getName() + "::" : "";
  }
}
