package com.jetbrains.php.lang.psi.elements;

import javax.swing.Icon;
import org.jetbrains.annotations.Nullable;


/**
 * PSI of PHP: Include.
 */
public interface Include extends PhpExpression {
  String getFileName();

  @Nullable PhpPsiElement getArgument();

  /** The icon an include is shown with (in the structure view): the element's own. */
  default @Nullable Icon getIcon() {
    return getIcon(0);
  }
}
