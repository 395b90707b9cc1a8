// Stand-in for the platform's RequiresEdt: marks a method that runs on the event dispatch thread.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.PARAMETER})
public @interface RequiresEdt {
}
