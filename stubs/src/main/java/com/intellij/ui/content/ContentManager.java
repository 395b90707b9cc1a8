// Stand-in for the platform's ContentManager: the contents of a tool window, there once the window's content has been made.
package com.intellij.ui.content;

public interface ContentManager {
}
