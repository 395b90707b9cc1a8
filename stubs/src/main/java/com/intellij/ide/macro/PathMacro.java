// Stand-in for the platform's PathMacro: marks a macro whose value is a path (shown among the path macros).
package com.intellij.ide.macro;

public interface PathMacro {
}
