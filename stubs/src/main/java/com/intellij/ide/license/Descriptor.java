// Stand-in for the platform's licence descriptor: names the licensed product a ticket is for.
package com.intellij.ide.license;

public interface Descriptor {
}
