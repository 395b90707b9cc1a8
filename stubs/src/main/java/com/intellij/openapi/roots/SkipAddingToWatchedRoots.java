// Stand-in for the platform's SkipAddingToWatchedRoots: marks a file index contributor whose roots the file watcher
// need not watch (this host watches no roots).
package com.intellij.openapi.roots;

public interface SkipAddingToWatchedRoots {
}
