// Stand-in for the platform's session component descriptor: what a panel of a session shows.
package com.intellij.ide.session;

public interface Descriptor {
}
