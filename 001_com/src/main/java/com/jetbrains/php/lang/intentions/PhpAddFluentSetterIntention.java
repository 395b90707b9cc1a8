/*
 * Offers a setter for a non-static, non-readonly field that has no setter yet. It builds the
 * setter with createSetters(true, false), whereas the plain setter intention passes false as the
 * first flag.
 */
package com.jetbrains.php.lang.intentions;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpAddFluentSetterIntention extends PhpAddFieldAccessorBase {

  @Override
  protected PhpAccessorMethodData[] createAccessors(Field parent) {
    return new PhpAccessorsGenerator(parent).createSetters(true, false);
  }

  @Override
  protected boolean isAvailable(Field element) {
    if (element.isReadonly()) {
      return false;
    }
    // Static fields are rejected, and any setter that findSetters already locates blocks the
    // action. No property-hook check is made here.
    return !element.getModifier().isStatic() && new PhpAccessorsGenerator(element).findSetters().length == 0;
  }

  @Nls
  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("add.fluent.setter");
  }
}
