// Stand-in for the platform's StubSerializer: a serializer of stub tree nodes.
package com.intellij.psi.stubs;

public interface StubSerializer<T extends StubElement<?>> extends ObjectStubSerializer<T, StubElement<?>> {
}
