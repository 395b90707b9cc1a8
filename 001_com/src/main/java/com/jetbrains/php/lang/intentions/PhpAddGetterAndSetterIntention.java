/*
 * Offers creating a getter and a setter in one step. Generation uses createAccessors(false,
 * false), and the intention is available only when both methods can be added together.
 */
package com.jetbrains.php.lang.intentions;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public final class PhpAddGetterAndSetterIntention extends PhpAddFieldAccessorBase {
  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.add.getter.setter");
  }

  @Override
  protected PhpAccessorMethodData[] createAccessors(Field parent) {
    return new PhpAccessorsGenerator(parent).createAccessors(false, false);
  }

  @Override
  protected boolean isAvailable(Field field) {
    if (field.isReadonly()) {
      return false;
    }
    // A property hook of any kind blocks this, unlike the single getter and setter intentions,
    // which only check the matching hook type.
    if (!field.getPropertyHooksList().isEmpty()) return false;
    PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(field);
    // An existing getter or an existing setter alone is enough to reject the field.
    return accessorsGenerator.findGetters().length == 0 && accessorsGenerator.findSetters().length == 0;
  }
}
