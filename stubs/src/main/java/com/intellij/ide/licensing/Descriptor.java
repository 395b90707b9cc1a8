// Stand-in for the platform's licence descriptor: one licence the licence dialog lists.
package com.intellij.ide.licensing;

public interface Descriptor {
}
