/*
 * Marks stubs that carry nested lists of file path descriptors.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;

import java.util.List;

public interface PhpFilePathHolderStub {
  List<List<PhpFilePathUtils.PhpFilePathDescriptor>> getFilePaths();
}
