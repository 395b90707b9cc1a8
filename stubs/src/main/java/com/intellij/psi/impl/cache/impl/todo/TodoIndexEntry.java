// Stand-in for the platform's TodoIndexEntry: a to-do pattern (its regular expression and whether case counts), the key
// of the to-do index's counts.
package com.intellij.psi.impl.cache.impl.todo;

public record TodoIndexEntry(String pattern, boolean caseSensitive) {
}
