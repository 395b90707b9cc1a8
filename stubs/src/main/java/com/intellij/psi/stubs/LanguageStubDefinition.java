// Stand-in for the platform's LanguageStubDefinition: a language's stub version and stub builder.
package com.intellij.psi.stubs;

import com.intellij.psi.StubBuilder;

public interface LanguageStubDefinition {
  int getStubVersion();

  StubBuilder getBuilder();
}
