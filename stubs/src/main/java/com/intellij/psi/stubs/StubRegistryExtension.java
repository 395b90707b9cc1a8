// Stand-in for the platform's StubRegistryExtension: a plug-in's registration of its stub factories and serializers.
package com.intellij.psi.stubs;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface StubRegistryExtension {
  ExtensionPointName<StubRegistryExtension> EP_NAME = new ExtensionPointName<>("com.intellij.stubElementRegistryExtension");

  void register(StubRegistry registry);
}
