/*
 * Lists the class references named in an extends clause; PhpClass returns it from getExtendsList.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: ExtendsList.
 */
public interface ExtendsList extends PhpPsiElement {
  @NotNull List<ClassReference> getReferenceElements();
}
