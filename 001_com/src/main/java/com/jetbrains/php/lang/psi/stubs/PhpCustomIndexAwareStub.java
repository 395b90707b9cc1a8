/*
 * Lets a stub expose a map from int keys to arbitrary custom index values.
 */
package com.jetbrains.php.lang.psi.stubs;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import org.jetbrains.annotations.NotNull;

public interface PhpCustomIndexAwareStub {
  @NotNull
  Int2ObjectMap<Object> getCustomIndexMap();
}
