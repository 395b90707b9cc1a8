// Stand-in for the platform's GutterName: marks a string as the name of a gutter icon kind (no check here).
package com.intellij.codeInsight.daemon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface GutterName {
}
