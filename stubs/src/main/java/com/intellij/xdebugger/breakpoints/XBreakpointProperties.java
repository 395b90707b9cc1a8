// Stand-in for the platform's XBreakpointProperties: the settings a breakpoint type adds, saved as its state.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.components.PersistentStateComponent;

public abstract class XBreakpointProperties<T> implements PersistentStateComponent<T> {
}
