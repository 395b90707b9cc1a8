// Stand-in for the platform's account context of the application: what an account binding is asked from.
package com.intellij.ide.context;

public interface ApplicationContext {
}
