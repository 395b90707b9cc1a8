// Stand-in for the platform's registry binding: links a registry entry to its value.
package com.intellij.ide.registry;

public interface Binding {
}
