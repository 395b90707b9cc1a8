/*
 * Both the lookup string and the rendered text come from the constant's name, shown bold. There is
 * no insert override, so the name is what completion writes.
 */
package com.jetbrains.php.completion.expectedArguments;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.NotNull;

/** An expected argument that is a global constant, offered (and inserted) by its name. */
public class PhpExpectedFunctionConstantArgumentLookupElement extends LookupElement implements PhpExpectedFunctionArgumentLookupElement {
  private final Constant myConstant;
  private final int myOrder;

  public PhpExpectedFunctionConstantArgumentLookupElement(@NotNull Constant constant, int order) {
    myConstant = constant;
    // The order is only held here and handed back through getOrder; nothing in this class reads
    // it.
    myOrder = order;
  }

  @Override
  public @NotNull String getLookupString() {
    // The name from getName is matched and inserted as it is; no qualifier is added here.
    return myConstant.getName();
  }

  @Override
  public @NotNull Object getObject() {
    return myConstant;
  }

  @Override
  public int getOrder() {
    return myOrder;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
    presentation.setItemTextBold(true);
  }
}
