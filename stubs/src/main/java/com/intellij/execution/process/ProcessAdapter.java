// Stand-in for the platform's ProcessAdapter: a process listener that ignores what it is not interested in.
package com.intellij.execution.process;

public abstract class ProcessAdapter implements ProcessListener {
}
