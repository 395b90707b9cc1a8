package com.jetbrains.php.lang.inspections.reference;

import org.jetbrains.annotations.NotNull;

/**
 * Data that analyses attach to a parameter's node for each declaration that passes it on; later data is merged
 * into what was attached before.
 */
public interface PhpRefMetaData {
  /**
   * The data a declaration starts with before any is attached.
   */
  @NotNull
  PhpRefMetaData getDefaultMeta();

  /**
   * This data merged with data attached later.
   */
  @NotNull
  PhpRefMetaData apply(@NotNull PhpRefMetaData data);
}
