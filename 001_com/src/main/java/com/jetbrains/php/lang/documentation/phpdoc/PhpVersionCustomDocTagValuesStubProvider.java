/*
 * Supplies extra stub data for the version tags @since, @removed and @deprecated: their version
 * string, read through PhpNamedElementImpl.getVersionString. Any other tag name, compared exactly
 * including the '@', yields null, so nothing extra is saved for it.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpVersionCustomDocTagValuesStubProvider implements PhpCustomDocTagValuesStubProvider{
  @Override
  public @Nullable String getCustomValueToSaveIntoStubs(@NotNull PhpDocTag tagElement) {
    String name = tagElement.getName();
    if ("@since".equals(name) || "@removed".equals(name) || "@deprecated".equals(name)) {
      return PhpNamedElementImpl.getVersionString(tagElement);
    }
    return null;
  }
}
