/*
 * Lists the interface references named in an implements clause; PhpClass returns it from
 * getImplementsList.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: ImplementsList.
 */
public interface ImplementsList extends PhpPsiElement {
  @NotNull List<ClassReference> getReferenceElements();
}
