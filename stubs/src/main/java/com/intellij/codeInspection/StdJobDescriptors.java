// Stand-in for the platform's StdJobDescriptors: the standard steps of a global inspection run.
package com.intellij.codeInspection;

import com.intellij.codeInspection.ex.JobDescriptor;

public class StdJobDescriptors {
  public final JobDescriptor BUILD_GRAPH = new JobDescriptor("Building the reference graph");
  public final JobDescriptor FIND_EXTERNAL_USAGES = new JobDescriptor("Finding usages outside the scope");
}
