// Stand-in for the platform's RefModule: the graph node of a module.
package com.intellij.codeInspection.reference;

import com.intellij.openapi.module.Module;

public interface RefModule extends RefEntity {
  Module getModule();
}
