// Stand-in for the platform's registry descriptor: names an entry of the product registry.
package com.intellij.ide.registry;

public interface Descriptor {
}
