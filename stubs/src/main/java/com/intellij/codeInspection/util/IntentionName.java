// Stand-in for the platform's IntentionName: marks a string as the name an intention or quick fix is shown under.
package com.intellij.codeInspection.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface IntentionName {
}
