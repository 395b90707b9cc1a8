/*
 * Stores a variable's summary. The base class keeps its name, type and flags, while this class
 * adds the type inferred from what is assigned to it and the file path descriptors it may hold,
 * which it exposes through PhpFilePathHolderStub.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpVariableStubImpl extends PhpNamedTypedStubBase<Variable> implements PhpVariableStub, PhpFilePathHolderStub {
  private final PhpType myInferredAssignedType;
  /**
   * An outer list of inner descriptor lists. The getter returns this same reference, so callers
   * see any change made to it.
   */
  private final List<List<PhpFilePathUtils.PhpFilePathDescriptor>> myFilePaths;

  public PhpVariableStubImpl(StubElement parent, final @NotNull IElementType elementType, final StringRef name, final PhpType type,
                             PhpType inferredAssignedType, short flags, List<List<PhpFilePathUtils.PhpFilePathDescriptor>> filePaths) {
    super(parent, elementType, name, type, flags, null);
    myInferredAssignedType = inferredAssignedType;
    myFilePaths = filePaths;
  }

  public PhpType getInferredAssignedType() {
    return myInferredAssignedType;
  }

  @Override
  public List<List<PhpFilePathUtils.PhpFilePathDescriptor>> getFilePaths() {
    return myFilePaths;
  }
}
