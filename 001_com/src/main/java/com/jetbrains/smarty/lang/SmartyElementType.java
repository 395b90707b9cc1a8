package com.jetbrains.smarty.lang;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A token or node type of Smarty templates.
 */
public class SmartyElementType extends IElementType {
  public SmartyElementType(@NotNull @NonNls String debugName) {
    // Every type made here belongs to the Smarty language; the debug name is what tree dumps show.
    super(debugName, SmartyLanguage.INSTANCE);
  }
}
