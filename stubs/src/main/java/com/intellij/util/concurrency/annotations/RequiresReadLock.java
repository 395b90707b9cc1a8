// Stand-in for the platform's RequiresReadLock: marks a method that runs under the read lock.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.PARAMETER})
public @interface RequiresReadLock {
}
