// Stand-in for the platform's ControlFlowException: marks an exception used to leave a computation early, not an error to log.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
