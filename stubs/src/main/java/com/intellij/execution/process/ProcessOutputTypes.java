// Stand-in for the platform's ProcessOutputTypes: the keys of the output streams of a process.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessOutputTypes {
  Key<?> SYSTEM = new Key<>("system");
  Key<?> STDOUT = new Key<>("stdout");
  Key<?> STDERR = new Key<>("stderr");
}
