/*
 * Offers a plain setter for a field that is not readonly, has no set hook and has no setter found
 * by PhpAccessorsGenerator. It generates the setter with createSetters(false, false). Unlike the
 * fluent variant, static fields are not excluded.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;

import org.jetbrains.annotations.NotNull;

public final class PhpAddSetterIntention extends PhpAddFieldAccessorBase {

  /**
   * The message is looked up once when the class is initialized and then returned as the family
   * name.
   */
  @IntentionName
  @IntentionFamilyName
  public static final String TEXT = PhpBundle.message("add.setter");

  @Override
  protected PhpAccessorMethodData[] createAccessors(Field parent) {
    return new PhpAccessorsGenerator(parent).createSetters(false, false);
  }

  @Override
  protected boolean isAvailable(Field field) {
    if (field.isReadonly()) {
      return false;
    }
    // Only a set hook blocks the action; a field with just a get hook can still receive a setter.
    if (ContainerUtil.exists(field.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK)) {
      return false;
    }
    else {
      return new PhpAccessorsGenerator(field).findSetters().length == 0;
    }
  }

  @Override
  public @NotNull String getFamilyName() {
    return TEXT;
  }
}
