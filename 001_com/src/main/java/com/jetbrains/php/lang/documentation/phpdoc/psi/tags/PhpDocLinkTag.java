/*
 * A tag type that exposes a URL.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.openapi.util.NlsSafe;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpDocLinkTag.
 */
public interface PhpDocLinkTag extends PhpDocTag {
  /**
   * May be null; the text is exempt from localization checks.
   */
  @Nullable @NlsSafe String getURL();
}
