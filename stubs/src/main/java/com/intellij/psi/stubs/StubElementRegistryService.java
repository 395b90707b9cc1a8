// Stand-in for the platform's stub element registry: collects every StubRegistryExtension's factories and serializers.
package com.intellij.psi.stubs;

import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.Map;

public final class StubElementRegistryService implements StubRegistry {
  private static StubElementRegistryService ourInstance;
  private final Map<IElementType, StubElementFactory<?, ?>> myFactories = new HashMap<>();
  private final Map<IElementType, ObjectStubSerializer<?, ?>> mySerializers = new HashMap<>();

  public static synchronized StubElementRegistryService getInstance() {
    if (ourInstance == null) {
      StubElementRegistryService service = new StubElementRegistryService();
      for (StubRegistryExtension extension : StubRegistryExtension.EP_NAME.getExtensionList()) {
        extension.register(service);
      }
      ourInstance = service;
    }
    return ourInstance;
  }

  @Override
  public void registerStubSerializer(IElementType type, ObjectStubSerializer<?, ?> serializer) {
    mySerializers.put(type, serializer);
  }

  @Override
  public void registerStubFactory(IElementType type, StubElementFactory<?, ?> factory) {
    myFactories.put(type, factory);
  }

  public StubElementFactory<?, ?> getStubFactory(IElementType type) {
    return myFactories.get(type);
  }

  public ObjectStubSerializer<?, ?> getStubSerializer(IElementType type) {
    return mySerializers.get(type);
  }
}
