// Stand-in for the platform's ObjectStubSerializer: writes a stub to a stream, reads it back and feeds its keys to the stub indexes.
package com.intellij.psi.stubs;

import java.io.IOException;

public interface ObjectStubSerializer<T, P> {
  String getExternalId();

  void serialize(T stub, StubOutputStream dataStream) throws IOException;

  T deserialize(StubInputStream dataStream, P parentStub) throws IOException;

  void indexStub(T stub, IndexSink sink);
}
