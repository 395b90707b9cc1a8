// Stand-in for the platform's StubRegistry: what a StubRegistryExtension registers per element type.
package com.intellij.psi.stubs;

import com.intellij.psi.tree.IElementType;

public interface StubRegistry {
  void registerStubSerializer(IElementType type, ObjectStubSerializer<?, ?> serializer);

  void registerStubFactory(IElementType type, StubElementFactory<?, ?> factory);
}
