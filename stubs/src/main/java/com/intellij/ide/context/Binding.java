// Stand-in for the platform's account binding: links the application to an account's assets.
package com.intellij.ide.context;

public interface Binding {
}
