// Stand-in for the platform's GlobalInspectionContext: one run of global inspections over a scope, with its
// reference graph and the data the tools keep for the run.
package com.intellij.codeInspection;

import com.intellij.codeInspection.reference.RefManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

public interface GlobalInspectionContext extends UserDataHolder {
  RefManager getRefManager();

  Project getProject();

  StdJobDescriptors getStdJobDescriptors();

  <T> T getExtension(Key<T> key);
}
