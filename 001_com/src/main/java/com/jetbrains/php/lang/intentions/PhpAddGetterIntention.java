/*
 * Offers a getter for a field that has neither a get hook nor a getter found by
 * PhpAccessorsGenerator. The field is generated with createGetters(false).
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;

import org.jetbrains.annotations.NotNull;

public final class PhpAddGetterIntention extends PhpAddFieldAccessorBase {
  @Override
  protected PhpAccessorMethodData[] createAccessors(Field parent) {
    return new PhpAccessorsGenerator(parent).createGetters(false);
  }

  @Override
  protected boolean isAvailable(Field element) {
    // Readonly fields stay eligible here, unlike the setter variants. A set hook alone does not
    // block a getter; only a get hook does.
    if (ContainerUtil.exists(element.getPropertyHooksList(), PhpPropertyHook.IS_GET_HOOK)) return false;
    return new PhpAccessorsGenerator(element).findGetters().length == 0;
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.add.getter");
  }
}
