// Stand-in for the platform's IntentionFamilyName: marks a string as the family name of an intention or quick fix.
package com.intellij.codeInspection.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface IntentionFamilyName {
}
