// Stand-in for the platform's ApplicationEx: the application with its extended calls (none more than Application's
// here; the host's application implements it).
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;

public interface ApplicationEx extends Application {
}
